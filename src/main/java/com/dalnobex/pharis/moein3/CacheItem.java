package com.dalnobex.pharis.moein3;

/**
 * One file of the audio cache: where it is stored, its download status, whether it has been
 * downloaded, and the download progress.
 */
class CacheItem {
	enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * No file is "", never null; writeUTF and setPath's old.length() depend on that.
	 */
	String path = "";
	Status status = Status.READY;
	boolean downloaded;
	int progress;

	/**
	 * An item that is not in any cache: no path, READY, not downloaded.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
