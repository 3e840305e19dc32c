package com.dalnobex.pharis.moein3;

/**
 * One entry of a playlist: the audio file's URL with its title, description and type.
 */
final class Track {
	/**
	 * PlaylistListener finds a track by comparing this field with equals.
	 */
	String file;
	String title;
	String description;
	String type;

	Track(String file, String title, String description, String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
