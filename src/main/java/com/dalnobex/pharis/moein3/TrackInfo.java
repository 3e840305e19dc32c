package com.dalnobex.pharis.moein3;

/**
 * The tags read from a cached audio file.
 */
final class TrackInfo {
	/**
	 * The fields are final, so an instance cannot change after the tags are read.
	 */
	final String title;
	final String artist;
	final String album;

	TrackInfo(String title, String artist, String album) {
		this.title = title;
		this.artist = artist;
		this.album = album;
	}
}
