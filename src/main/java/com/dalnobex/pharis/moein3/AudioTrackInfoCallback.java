/*
 * Fills Audio520602's track fields from a TrackInfo result for one AudioItem, then closes dialog 3
 * and opens dialog 2. Name and path always come from the item, and the extra field is always
 * blanked.
 */
package com.dalnobex.pharis.moein3;

final class AudioTrackInfoCallback implements
		TrackInfoCallback {
	final Audio520602 audio;
	final AudioItem audioItem;

	AudioTrackInfoCallback(Audio520602 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackDialog();
		audio.trackName = audioItem.name;
		// A null result blanks title, artist and album instead of leaving the previous track's
		// values.
		if (trackInfo != null) {
			audio.trackTitle = trackInfo.title;
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
		}
		else {
			audio.trackTitle = "";
			audio.trackArtist = "";
			audio.trackAlbum = "";
		}
		audio.trackExtra = "";
		audio.trackPath = audioItem.path;
		audio.updateTrackViews();
		audio.trackInfoLoaded = true;
		audio.refreshTrackUi();
		audio.showDialog(2);
	}
}
