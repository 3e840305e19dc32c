/*
 * Handles one request at a time on the IntentService worker thread. The status code and content
 * type are checked before any file is opened, then the body is copied in 8 KB blocks. The
 * cancelled flag, set by onDestroy, is checked after each block. Each broadcast is built by report
 * from the full request extras, so a receiver can match a reply to its request by FROM_URI or
 * TO_PATH.
 */
package com.dalnobex.pharis.moein3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP(S) into the file TO_PATH, asking for ACCEPT_HEADER and refusing a
 * response that is not 2xx or whose content type is in UNACCEPTABLE_MIME_TYPES. Reports
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, ERROR (ERROR_MESSAGE; the
 * partial file removed) or CANCELLED (stopped mid-way), each with the request's extras.
 */
public class FileDownloader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.dalnobex.pharis.moein3.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.dalnobex.pharis.moein3.extra.";
	/**
	 * Minimum gap between PROGRESS reports; for example, a 3 MB body at 1 MB/s gives about seven
	 * reports plus the final one.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * Written by onDestroy on the main thread and read by the worker loop, hence volatile.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle request = intent.getExtras();
		String from_uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		// TO_PATH is required, because new File(null) throws NullPointerException.
		File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from_uri).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Sends the request; a network failure here throws IOException into the catch below.
			int code = connection.getResponseCode();
			// A status such as 404 ends with ERROR "HTTP 404" before any file is opened.
			if (code < 200 || code > 299) {
				error(request, "HTTP " + code);
				return;
			}
			String type = connection.getContentType();
			if (type != null) {
				// Parameters are cut off, so "audio/mpeg; charset=x" becomes "audio/mpeg"; the
				// lookup uses equals, so case must match exactly.
				int i = type.indexOf(';');
				if (i >= 0) {
					type = type.substring(0, i);
				}
				type = type.trim();
				if (unacceptable != null && unacceptable.contains(type)) {
					error(request, "unacceptable content type " + type);
					return;
				}
			}
			// -1 when the length is unknown or above Integer.MAX_VALUE, so receivers may get
			// TOTAL_BYTES of -1.
			long total = connection.getContentLength();

			broadcast("DOWNLOADING", request);

			InputStream in = connection.getInputStream();
			// Creates or truncates the file at TO_PATH, which needs an existing parent directory.
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				long lastReport = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					// Checked after a block has been read, so that block is dropped unwritten.
					if (cancelled) {
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// lastReport starts at 0, so the first block always triggers a report.
					if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
						lastReport = now;
						progress(request, done, total);
					}
				}
				if (!cancelled) {
					// A last report with the final count, since the final block may fall inside an
					// interval and go unreported.
					progress(request, done, total);
				}
			}
			finally {
				// The output is closed first so the file is complete before DOWNLOADED is sent.
				out.close();
				in.close();
			}
			if (cancelled) {
				// A cancelled download leaves no truncated file at TO_PATH.
				file.delete();
				broadcast("CANCELLED", request);
				return;
			}
			broadcast("DOWNLOADED", request);
		}
		catch (IOException e) {
			file.delete();
			// e.toString() puts the exception's class and message into ERROR_MESSAGE.
			error(request, e.toString());
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent report(String name, Bundle request) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every request extra, so each reply carries FROM_URI, TO_PATH and any caller-added
		// extras.
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(String name, Bundle request) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(report(name, request));
	}

	private void progress(Bundle request, long done, long total) {
		Intent intent = report("PROGRESS", request);
		intent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
		intent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void error(Bundle request, String message) {
		Intent intent = report("ERROR", request);
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// The running download sees the flag after its next block and stops.
		cancelled = true;
		super.onDestroy();
	}
}
