/*
 * Each start first puts the service in the foreground from onStartCommand on the main thread, then
 * onHandleIntent writes the registered map on the worker thread through AudioCacheMap.write, which
 * holds the map's lock for the whole write. The file is opened with MODE_PRIVATE and no append
 * flag, so it is replaced, not extended.
 */
package com.dalnobex.pharis.moein3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in app storage, in the foreground.
 * Reports SAVED, ERROR (no map, or a write failure) or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_PREFIX = "com.dalnobex.pharis.moein3.AudioCacheSaver.broadcast.";
	private static final String EXTRA_FILENAME = "com.dalnobex.pharis.moein3.extra.FILENAME";
	/**
	 * The updater uses id 3, so the two services keep separate foreground notifications.
	 */
	private static final int NOTIFICATION_ID = 2;

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// started with startForegroundService
		startForeground(NOTIFICATION_ID, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The notification that the saver and the updater show while they run in the foreground.
	 */
	static Notification notification(Context context) {
		// Uses the fixed channel id "audio_cache" and a title from a string resource.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);

		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// No registered map means there is nothing to write, and this is reported as ERROR.
		if (map == null) {
			broadcast("ERROR", filename);
			return;
		}
		// Checked only once, before the file is opened; a write that has begun is not stopped.
		if (cancelled) {
			broadcast("CANCELLED", filename);
			return;
		}

		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
			map.write(out);
			// Closing inside the try flushes the buffer, so a flush failure is reported as ERROR;
			// setting out to null stops finally from closing it again.
			out.close();
			out = null;
		}
		catch (IOException e) {
			broadcast("ERROR", filename);
			return;
		}
		finally {
			if (out != null) {
				// Reached only after a failure that has already been reported, so a close error is
				// ignored.
				try { out.close(); } catch (IOException e) {}
			}
		}
		broadcast("SAVED", filename);
	}

	private void broadcast(String name, String filename) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
