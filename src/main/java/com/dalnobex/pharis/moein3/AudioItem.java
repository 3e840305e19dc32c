package com.dalnobex.pharis.moein3;

/**
 * One entry of the activity's list: the name it shows and its file URL, which is also the key of
 * the file in the audio cache.
 */
final class AudioItem {
	final String name;
	final String path;

	AudioItem(String name, String path) {
		this.name = name;
		this.path = path;
	}

	@Override
	public String toString() {
		// ArrayAdapter shows toString, so the list shows the name.
		return name;
	}
}
