package com.dalnobex.pharis.moein3;

/**
 * Receives the tags of a cached file once they are read; null when the file has none.
 */
interface TrackInfoCallback {
	/**
	 * The tags are read off the main thread, and a long-press waits for this call.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
