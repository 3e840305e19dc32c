/*
 * Requests run one at a time on the IntentService worker thread. Items are read one by one until
 * the end marker or a cancel. Because readItem skips keys already present, reading into a
 * registered map fills in only the missing entries. A new map is registered only after a complete
 * read, so a cancelled or failed read leaves nothing partial registered.
 */
package com.dalnobex.pharis.moein3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from app storage into the cache map registered under its name (a new map,
 * registered once read, when there is none); items already in memory stay. Reports LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED (stopped while reading) with FILENAME and the request's
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.dalnobex.pharis.moein3.AudioCacheLoader.broadcast.";
	private static final String EXTRA_FILENAME = "com.dalnobex.pharis.moein3.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.dalnobex.pharis.moein3.extra.MERGE_AND_DELETE";

	/**
	 * onDestroy sets this on the main thread while the worker polls it between items, hence
	 * volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		boolean merge_and_delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// Remembers whether the map must be registered after a complete read.
		boolean isNew = (map == null);
		if (isNew) {
			map = new AudioCacheMap(null);
		}

		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			boolean more = true;
			while (more && !cancelled) {
				more = map.readItem(in);
			}
			// more is still true only when the loop stopped on cancelled rather than on the end
			// marker.
			if (more) {
				broadcast("CANCELLED", filename, merge_and_delete);
				return;
			}
			if (isNew) {
				AudioCacheService.registerCacheMap(filename, map);
			}
			broadcast("LOADED", filename, merge_and_delete);
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it is caught first to be
			// reported apart from other read errors.
			broadcast("FILE_NOT_FOUND", filename, merge_and_delete);
		}
		catch (IOException e) {
			broadcast("ERROR", filename, merge_and_delete);
		}
		finally {
			if (in != null) {
				// A close failure is ignored because the outcome has already been broadcast.
				try { in.close(); } catch (IOException e) {}
			}
		}
	}

	private void broadcast(String name, String filename, boolean merge_and_delete) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MERGE_AND_DELETE, merge_and_delete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
