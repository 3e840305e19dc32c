package com.dalnobex.pharis.moein3;

/**
 * Told when the download status of a cache item changes.
 */
interface StatusListener {
	/**
	 * Called with the item's URI and the status it changed to.
	 */
	void onStatusChanged(String from_uri, CacheItem.Status status);
}
