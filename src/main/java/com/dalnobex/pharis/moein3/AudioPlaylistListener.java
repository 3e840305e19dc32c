/*
 * Forwards playlist callbacks for one AudioItem to Audio520602. Loaded tracks go to handleTrack.
 * Errors with status -1 or -3 record the failing filename and refresh the track UI, and any other
 * status is ignored.
 */
package com.dalnobex.pharis.moein3;

final class AudioPlaylistListener implements
		PlaylistListener.Callback {
	final Audio520602 audio;
	final AudioItem audioItem;

	AudioPlaylistListener(Audio520602 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackLoaded(Track track) {
		audio.handleTrack(audioItem, track);
	}

	@Override
	public final void onError(String errorFilename, int status) {
		switch (status) {
		case -1:
		case -3:
			audio.playlistError = errorFilename;
			audio.refreshTrackUi();
			break;
		}
	}
}
