package com.dalnobex.pharis.moein3;

/**
 * Holds the playlist that playback is to use, as the playlist manager hands it over.
 */
class AudioService {
	/**
	 * Static, so it lives as long as the process, not as long as any one component.
	 */
	private static Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * The playlist that was expanded is replaced by its expansion, so playback lets go of it.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		// Compared by identity, so a different playlist loaded in the meantime stays.
		if (playlist == expanded)
			playlist = null;
	}
}
