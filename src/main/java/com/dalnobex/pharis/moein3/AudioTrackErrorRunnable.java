/*
 * Closes dialog 3 on Audio520602 and shows a long toast with the unable_to_get_track_info string,
 * using Audio520602 as the Context.
 */
package com.dalnobex.pharis.moein3;

import android.widget.Toast;

final class AudioTrackErrorRunnable implements Runnable {
	final Audio520602 audio;

	AudioTrackErrorRunnable(Audio520602 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
