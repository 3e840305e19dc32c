package com.dalnobex.pharis.moein3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the system has a connected active network, using the application Context that
 * init was given.
 */
final class ConnectivityChecker {
	private static Context context;

	static void init(Context context) {
		// The application context is kept so that the static field holds no activity.
		ConnectivityChecker.context = context.getApplicationContext();
	}

	static boolean isAvailable() {
		// init must run first; otherwise context is null and this throws NullPointerException.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
