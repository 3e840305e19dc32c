package com.dalnobex.pharis.moein3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one, in the
 * foreground: SET_DOWNLOADED marks KEY downloaded at PATH in cache file AUDIO_CACHE_FILENAME (its
 * registered map, or the file read afresh) and writes that file. Reports SAVED, ERROR or
 * CANCELLED, each with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.dalnobex.pharis.moein3.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.dalnobex.pharis.moein3.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dalnobex.pharis.moein3.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.dalnobex.pharis.moein3.extra.KEY";
	private static final String EXTRA_PATH = "com.dalnobex.pharis.moein3.extra.PATH";
	private static final int NOTIFICATION_ID = 3;

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// started with startForegroundService
		startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored, with no broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);

		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			// A registered map is changed in place, so the service sees the update too. Otherwise
			// the file is read into a fresh map that is never registered.
			if (map == null) {
				map = new AudioCacheMap(null);
				DataInputStream in = null;
				try {
					in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
					boolean more = true;
					// Cancel is checked between items. A partly read map is never written, because
					// of the check below.
					while (more && !cancelled) {
						more = map.readItem(in);
					}
				}
				catch (FileNotFoundException e) {
					// no such file yet: it is written with this item only
				}
				finally {
					if (in != null) {
						// A failure here is an IOException and reports ERROR.
						in.close();
					}
				}
			}
			if (cancelled) {
				broadcast("CANCELLED", intent);
				return;
			}

			// The path is set first, so it may delete a different old file stored for this key.
			// The status comes last, so a listener told of DOWNLOADED finds the path and flag
			// already set.
			map.setPath(key, path);
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);

			// Written even when the file did not exist before, which creates it.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
			try {
				map.write(out);
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			broadcast("ERROR", intent);
			return;
		}
		broadcast("SAVED", intent);
	}

	private void broadcast(String name, Intent request) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras are echoed back, so receivers can match a result by KEY and
		// AUDIO_CACHE_FILENAME.
		intent.putExtras(request.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
