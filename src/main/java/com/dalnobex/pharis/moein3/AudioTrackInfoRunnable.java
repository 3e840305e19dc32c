/*
 * Does the same field update and dialog swap as AudioTrackInfoCallback, but without any TrackInfo.
 * Title, artist, album and extra are blanked, and name and path come from the AudioItem; dialog 3
 * then closes and dialog 2 opens.
 */
package com.dalnobex.pharis.moein3;

final class AudioTrackInfoRunnable implements Runnable {
	final Audio520602 audio;
	final AudioItem audioItem;

	AudioTrackInfoRunnable(Audio520602 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackDialog();
		audio.trackName = audioItem.name;
		audio.trackTitle = "";
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackExtra = "";
		audio.trackPath = audioItem.path;
		audio.updateTrackViews();
		audio.trackInfoLoaded = true;
		audio.refreshTrackUi();
		audio.showDialog(2);
	}
}
