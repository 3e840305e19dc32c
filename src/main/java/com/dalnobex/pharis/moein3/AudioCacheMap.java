package com.dalnobex.pharis.moein3;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the URI they are downloaded from. Every access
 * holds the map's lock, so the loader, saver and updater may use it from their worker threads.
 * Listeners are told outside the lock.
 */
class AudioCacheMap {
	interface DeleteListener {
		void onDeleteResult(String from_uri, String path, boolean result);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Each listener is read once into a local before it is called, so clearing it at the same
	 * moment cannot cause a call on null.
	 */
	volatile StatusListener statusListener;
	volatile DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	// the item of from_uri, added when there is none
	private CacheItem item(String from_uri) {
		CacheItem item = items.get(from_uri);
		if (item == null) {
			item = new CacheItem();
			items.put(from_uri, item);
		}
		return item;
	}

	/**
	 * Items are handed out and merged as copies, so changes made outside the lock never reach the
	 * stored items.
	 */
	private static CacheItem copy(CacheItem item) {
		CacheItem c = new CacheItem();
		c.path = item.path;
		c.status = item.status;
		c.downloaded = item.downloaded;
		c.progress = item.progress;
		return c;
	}

	synchronized boolean contains(String from_uri) {
		return items.containsKey(from_uri);
	}

	synchronized boolean isCached(String from_uri) {
		CacheItem item = items.get(from_uri);
		return item != null && item.downloaded;
	}

	synchronized String getPath(String from_uri) {
		CacheItem item = items.get(from_uri);
		// An unknown URI gives "" rather than null.
		return item != null ? item.path : "";
	}

	/**
	 * A copy of the item, or CacheItem.empty() when there is none.
	 */
	synchronized CacheItem getItem(String from_uri) {
		CacheItem item = items.get(from_uri);
		return item != null ? copy(item) : CacheItem.empty();
	}

	synchronized void setDownloaded(String from_uri, boolean downloaded) {
		item(from_uri).downloaded = downloaded;
	}

	synchronized void setProgress(String from_uri, int progress) {
		item(from_uri).progress = progress;
	}

	/**
	 * Tells statusListener when the status changes.
	 */
	void setStatus(String from_uri, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = item(from_uri);
			changed = item.status != status;
			item.status = status;
		}
		// The listener is called after the lock is released, so it can take other locks without
		// holding this one.
		StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(from_uri, status);
		}
	}

	/**
	 * Stores the path of from_uri. A replaced path whose file exists is deleted with FileDeleter,
	 * and the result goes to deleteListener.
	 */
	void setPath(final String from_uri, String path) {
		final String old;
		synchronized (this) {
			CacheItem item = item(from_uri);
			old = item.path;
			item.path = path;
		}
		// An empty old path means there is no file, and an unchanged path is not deleted. The
		// delete runs on FileDeleter's background thread, and its result comes back on the main
		// thread.
		if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
			new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override
				public void onResult(boolean result) {
					DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDeleteResult(from_uri, old, result);
					}
				}
			}).execute(old);
		}
	}

	/**
	 * The public Music folder of external storage.
	 */
	String getDirectory() {
		// This is a shared public folder, so createPath checks names against existing files, not
		// only against this map.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	/**
	 * The URI's last path segment in getDirectory(), with -1, -2... put before the extension while
	 * a file of that name exists or an item of this map has that path.
	 */
	synchronized String createPath(String from_uri) {
		String name = Uri.parse(from_uri).getLastPathSegment();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name such as ".mp3" whole as its base. Example: when "song.mp3" is
		// taken, the next tries are "song-1.mp3", then "song-2.mp3".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		String directory = getDirectory();
		String path = new File(directory, name).getAbsolutePath();
		// The first name that is free both on disk and in this map wins. isUsed relies on the lock
		// that this method holds.
		for (int i = 1; new File(path).exists() || isUsed(path); i++) {
			path = new File(directory, base + "-" + i + ext).getAbsolutePath();
		}
		return path;
	}

	private boolean isUsed(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the other map's items that this map lacks, and takes the other's item where only the
	 * other one is downloaded.
	 */
	void merge(AudioCacheMap other) {
		// The other map is copied under its own lock, then applied under this one. The two locks
		// are never held together, so two maps merging each other cannot deadlock.
		Map<String, CacheItem> others = new LinkedHashMap<String, CacheItem>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
				others.put(e.getKey(), copy(e.getValue()));
			}
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : others.entrySet()) {
				CacheItem mine = items.get(e.getKey());
				// When both items are downloaded, or neither is, this map's item stays.
				if (mine == null || (!mine.downloaded && e.getValue().downloaded)) {
					items.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	/**
	 * Writes every item, each after a true, and a false at the end.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		// Each item is written as true, key, path, status name, downloaded, progress, and readItem
		// reads the same order, so the two must change together. writeUTF accepts at most 65535
		// encoded bytes per string.
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeBoolean(true);
			out.writeUTF(e.getKey());
			out.writeUTF(item.path);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.downloaded);
			out.writeInt(item.progress);
		}
		out.writeBoolean(false);
	}

	/**
	 * Reads the next item that write wrote; an item already in this map stays as it is.
	 *
	 * @return false at the end of the items
	 */
	boolean readItem(DataInputStream in) throws IOException {
		if (!in.readBoolean()) {
			return false;
		}
		String from_uri = in.readUTF();
		CacheItem item = new CacheItem();
		item.path = in.readUTF();
		// Status is stored by name, so renaming a Status constant stops older files from being
		// read (valueOf throws IllegalArgumentException).
		item.status = CacheItem.Status.valueOf(in.readUTF());
		item.downloaded = in.readBoolean();
		item.progress = in.readInt();
		// Parsing happens outside the lock; only the insert holds it.
		synchronized (this) {
			if (!items.containsKey(from_uri)) {
				items.put(from_uri, item);
			}
		}
		return true;
	}
}
