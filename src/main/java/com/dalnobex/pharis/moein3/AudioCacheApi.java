/*
 * Every call is keyed by from_uri, the URL a file is downloaded from, covering queries, download
 * and delete requests, and the setters for status, progress and the downloaded flag.
 */
package com.dalnobex.pharis.moein3;

/**
 * The calls that a bound client makes on AudioCacheService.
 */
public interface AudioCacheApi {
	CacheItem getItem(String from_uri);

	boolean isKnown(String from_uri);

	boolean isCached(String from_uri);

	String getFilePath(String from_uri);

	boolean downloadFile(String from_uri);

	boolean deleteFile(String from_uri);

	void setStatus(String from_uri, CacheItem.Status status);

	void setProgress(String from_uri, int progress);

	void setDownloaded(String from_uri, boolean downloaded);
}
