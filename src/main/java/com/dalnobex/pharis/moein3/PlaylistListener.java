package com.dalnobex.pharis.moein3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Waits on the playlist manager's local broadcasts for one file: once the playlist is loaded or
 * expanded it hands the file's track to the callback, and on a failure it reports -1 (load), -2
 * (expansion) or -3 (save); after reporting it unregisters itself.
 */
final class PlaylistListener extends BroadcastReceiver {
	/**
	 * Each action name must match what the playlist manager broadcasts, since the filter compares
	 * the whole string.
	 */
	private static final String BROADCAST_PREFIX = Audio520602_PlaylistManager
			.getActionPrefix() + "broadcast.";
	private static final String PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Extra keys use this fixed prefix rather than the action prefix, so the sender must put
	 * extras under exactly these names.
	 */
	private static final String EXTRA_PREFIX = "com.dalnobex.pharis.moein3.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Told the outcome for the listener's file.
	 */
	interface Callback {
		void onTrackLoaded(Track track);

		void onError(String errorFilename, int status);
	}

	final Callback callback;
	final String file;

	PlaylistListener(Callback callback, String file) {
		this.callback = callback;
		this.file = file;
	}

	static IntentFilter createFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(PLAYLIST_LOADED);
		filter.addAction(PLAYLIST_EXPANDED);
		filter.addAction(PLAYLIST_NOT_LOADED);
		filter.addAction(ERROR);
		// An intent that carries the default category matches only a filter that lists that
		// category too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (PLAYLIST_LOADED.equals(action) || PLAYLIST_EXPANDED.equals(action)) {
			Playlist playlist = Audio520602_PlaylistManager.getCurrentPlaylist();
			// A playlist without this file is not an outcome for it; keep waiting.
			for (Track track : playlist.tracks) {
				if (file.equals(track.file)) {
					// Unregistering before the callback means a repeat or later broadcast reports
					// nothing, so each listener reports once.
					LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
					callback.onTrackLoaded(track);
					return;
				}
			}
		} else if (PLAYLIST_NOT_LOADED.equals(action) || ERROR.equals(action)) {
			// A missing or unrecognised status maps to -1. For example, NOT_FOUND and
			// CANCELLED_LOADING both give -1.
			String status = intent.getStringExtra(EXTRA_STATUS);
			int code;
			if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)
					|| PlaylistStatus.CANCELLED_EXPANDING.name().equals(status))
				code = -2;
			else if (PlaylistStatus.ERROR_SAVING.name().equals(status))
				code = -3;
			else
				code = -1;
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			// This reports the broadcast's filename, which can differ from this listener's file or
			// be null.
			callback.onError(intent.getStringExtra(EXTRA_FILENAME), code);
		}
	}
}
