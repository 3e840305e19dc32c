package com.dalnobex.pharis.moein3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread (execute(path)) and hands the result to its callback on
 * the main thread.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is used. delete gives false when the file is missing or cannot be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// onPostExecute runs on the main thread, and result is never null because doInBackground
		// returns a boolean.
		callback.onResult(result);
	}
}
