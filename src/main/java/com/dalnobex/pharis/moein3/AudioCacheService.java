/*
 * Keeps an in-memory map of cached audio downloads for the current cache file and coordinates the
 * helper services that load, save, download and update its entries; each helper answers through
 * local broadcasts. Callers use the public AudioCacheApi methods or onStartCommand actions.
 * setCurrentFile and loadFile choose and fill the map, download starts FileDownloader and puts the
 * service in the foreground, and the four receivers registered in onCreate turn helper replies
 * into status changes and app-wide events. Maps are shared through a static registry keyed by
 * cache file name, where the saver finds the map it writes. Every status change stamps
 * lastUsedTime, and the save paths compare it with lastSaveTime to decide whether anything is
 * unsaved.
 */
package com.dalnobex.pharis.moein3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the cache of downloaded audio files and their status,
 * and loads and saves that cache through AudioCacheLoader and AudioCacheSaver.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	// the cache map
	AudioCacheMap cacheMap;

	// the cache file currently in use
	String currentFile = "";
	/**
	 * Each saver reply (saved, cancelled or error) loads this file if it is non-empty and then
	 * clears it; loadFile also clears it when it loads the same name directly.
	 */
	private String queuedFile = ""; // to be loaded after save is finished

	// downloads started or reported by the downloader that have not finished yet
	private Set<String> pendingDownloads;

    // track changes not yet saved:
    private long lastUsedTime;
    /**
     * Holds the start time of the last save the saver confirmed with SAVED; hasUnsavedChanges
     * compares it with lastUsedTime.
     */
    private long lastSaveTime;
    /**
     * Stamped in startSaving just before the saver starts, and copied into lastSaveTime only when
     * a SAVED reply naming savingFile arrives.
     */
    private long savingTime; // when the save in progress was started

    /**
     * Obtained in onCreate and used for progress updates, which post under the same id that
     * startForeground uses in download.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so each update changes the same
     * builder, and text or progress set by one call stays until a later call overwrites it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver is created and registered with the local broadcast manager in onCreate only
     * while still null, and is unregistered and set back to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Incremented once for each request that download sends to FileDownloader, and decremented
     * when a reply ends a tracked download; it is clamped at zero, and reaching zero triggers
     * saveIfChanged and stopForeground. For example, two downloads started give 2; the first
     * DOWNLOADED reply makes it 1 and the service stays in the foreground, and the second makes it
     * 0.
     */
    private int activeDownloads;

    /**
     * Set in onCreate; every outgoing event and every receiver registration goes through it, so
     * the events stay inside this app's process.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Cleared to an empty string by any saver reply that names it, when the saver receiver is
     * registered in onCreate, and in onDestroy; while it is set, startSaving drops a second save
     * of the same name.
     */
    private String savingFile; // filename when saving in progress
    /**
     * loadFile ignores a request for the name held here. A CANCELLED reply naming it clears it, as
     * do FILE_NOT_FOUND and ERROR replies without the merge flag; a LOADED reply clears it only
     * when the name is also currentFile.
     */
    private String loadingFile; // filename when loading in progress

    /**
     * Optional second receiver of status changes; statusListener calls it after the STATUS_CHANGE
     * broadcast whenever it is non-null.
     */
    private StatusListener listener;


    /**
     * The map made here reports deletions at once; its statusListener is attached in onCreate, and
     * setCurrentFile or a merge later replaces the map.
     */
    public AudioCacheService() {
		super();

        // Instance field initializers, including deleteListener, run after super() and before this
        // line, so the listener passed here is already set.
        cacheMap = new AudioCacheMap(deleteListener);
	}


	/**
	 * Broadcasts the result of deleting a cached file with
	 * 'com.dalnobex.pharis.moein3.AudioCache.broadcast.DELETED' action
	 * or 'com.dalnobex.pharis.moein3.AudioCache.broadcast.ERROR'
	 *
	 * @param from_uri The unique identifier for file cache item
	 * @param path the location of the deleted file
	 * @param result true if file was successfully deleted
	 */

	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String from_uri, String path, boolean result) {
            // The map calls this with the outcome of a deletion it performed: success sends
            // DELETED with the URI and path, failure sends ERROR with a localized message naming
            // the path.
            if (result) {
                broadcastDeleted(from_uri, path);
            }
            else {
                broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, path));
            }
		}
	};

    /**
     * Static registry shared by every instance of the service and by any code in the process that
     * calls getCacheMap, keyed by cache file name; it is created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Registers map under filename, or removes the entry when map is null; a null or empty name is
     * ignored. A later call with the same name replaces the earlier map, which is how a merge
     * moves the current file name onto the merged map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null) {
            return;
        }

        if (map != null) {
            cacheMaps.put(filename, map);
        }
        else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Reads the flag that markNotFound writes into the service's private preferences under the key
     * notfound_ plus the file name, and returns false when the name was never marked. Unlike
     * markNotFound, this method needs a non-null filename, because it calls length() on it before
     * any null check.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean nf = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                nf = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return nf;
    }
    /**
     * Writes the flag with apply, which saves to disk in the background; the in-memory preferences
     * change at once, so a following isNotFound in the same process already sees true. Nothing in
     * this class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

	/**
	 * Listens for download status changes of the items in the current cache map
	 *
	 * @param from_uri The unique identifier for this cache item that its status
	 *                 has changed
	 * @param status The new status, one of the members of {@link CacheItem.Status}
	 */

	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String from_uri, CacheItem.Status status) {
            // This stamp is what makes hasUnsavedChanges return true after any status change in a
            // map this listener is attached to.
            lastUsedTime = System.currentTimeMillis();

            // to broadcast, use localBroadcastManager (same application)
            Intent intent = new Intent();
            // STATUS carries the enum constant's name as a string, and FILE carries the item's
            // URI, not a cache file name.
            intent.setAction("com.dalnobex.pharis.moein3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dalnobex.pharis.moein3.extra.STATUS", status.name());
            intent.putExtra("com.dalnobex.pharis.moein3.extra.FILE", from_uri);
            localBroadcast.sendBroadcast(intent);

            // in addition, use the currently set listener (if any)
            if (listener != null) {
                listener.onStatusChanged(from_uri, status);
            }
		}
	};

    // Selects the cache map of the given file, loading the file if it is not open yet
    final void setCurrentFile(String filename, boolean merge) {
        // The map comes from the static registry, so a map registered earlier by this service, or
        // by other code through registerCacheMap, is reused instead of being loaded again.
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) { // the file is not open yet. let's open it in a new cache map
            map = new AudioCacheMap(deleteListener);
            map.statusListener = statusListener;

            cacheMap = map;
            registerCacheMap(filename, cacheMap);

            // When the LOADED reply for this file arrives, the loader receiver calls this method
            // again with merge true, and whatever map is then registered under filename is taken
            // through the else branch.
            loadFile(filename); // the loader broadcasts the result
        }
        else { // it is already open
            // Both listeners are rewired because the registered map may have been attached
            // elsewhere; after this, its status changes and deletions are reported through this
            // service.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;

            // merge if wanted and if it is not the same map
            if (merge && cacheMap != null && map != cacheMap) {
                // merge the in-memory items of the current map into "map"
                map.merge(cacheMap);
            }

            // When merge is false or the two maps are the same object, the previous current map is
            // simply replaced.
            cacheMap = map;
        }

        // Updated last; download tags each FileDownloader request with this value, and downloader
        // replies are compared against it to decide whether they belong to the current file.
        currentFile = filename;
    }



    /**
     * Saves the current map under filename, which need not be currentFile, because startSaving
     * registers the map under whatever name it is given.
     */
    final void saveToCache(String filename) {
        startSaving(filename, this.cacheMap);
    }


    private void startSaving(String filename, AudioCacheMap map) {
        // Skips a null or empty name, a null map, and a name that is already being saved; a
        // repeated request for the same name while its save runs is dropped, not queued.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            // Registering here lets the saver find the map through getCacheMap(filename), and
            // replaces any map that was registered under that name.
            registerCacheMap(filename, map);

            intent.putExtra("com.dalnobex.pharis.moein3.extra.FILENAME", filename);

            savingFile = filename; // we set this here to avoid extra save commands being issued.
            // Captured before the saver runs, so a status change stamped while the save is in
            // progress is later than this value and stays counted as unsaved.
            savingTime = System.currentTimeMillis();

            // the saver looks the map up by filename
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Both stamps start at zero, so a fresh service that has seen no status change reports nothing
     * to save.
     */
    private boolean hasUnsavedChanges() {
        // Every status change stamps lastUsedTime, and every confirmed save stamps lastSaveTime
        // with the time that save started.
        // For example, a change at 1000 ms and a save at 900 ms count as unsaved.
        return (lastUsedTime > lastSaveTime);
    }



    /**
     * Called when the last tracked download ends and in onDestroy, and saves the current map under
     * currentFile; while currentFile is still empty, startSaving ignores the request.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveToCache(currentFile); // will be the cacheMap
        }
    }


    // asks AudioCacheLoader to load the given cache file; the result arrives as a broadcast
    final void loadFile(String filename) {
        // A null or empty name, or the name already loading, returns at once, so repeated requests
        // during one load start the loader only once.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dalnobex.pharis.moein3.extra.FILENAME", filename);

        // Set before the loader starts, so that its replies can be matched against this name.
        loadingFile = filename;
        startService(intent);

        // no need to load it again after the save completes:
        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }


	/**
	 * Deletes a downloaded file from the cache.
	 *
	 * @param from_uri the unique identifier for the file to be removed
	 * @return true if the item is cached and its deletion was handled
	 */
	public boolean deleteFile(final String from_uri) {

		// Deletion is attempted only for a non-empty URI that the map reports as cached, and only
		// while ConnectivityChecker reports availability. Every item passing these checks returns
		// true, even when its path is empty, so true means the request was handled, not that the
		// file is gone.
		if (cacheMap != null && from_uri != null && from_uri.length() > 0
                && ConnectivityChecker.isAvailable()
                && cacheMap.isCached(from_uri)) { // we only started deletions on valid items

			final String path = cacheMap.getPath(from_uri);

			if (path != null && path.length() > 0) {
				File file = new File(path);
				// A missing file needs no deleter; the item is reset right away below.
				if (file.exists()) {
					// FileDeleter reports through this callback after it finishes, so this method
					// returns true before the outcome is known; the DELETED or ERROR broadcast
					// carries the result.
					FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								// mark item deleted without actually remove it,
								// so it could be downloaded again:
								cacheMap.setDownloaded(from_uri, false);
                                cacheMap.setStatus(from_uri, CacheItem.Status.READY);
								broadcastDeleted(from_uri, path);
							}
							else {
								broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					deleter.execute(path);
					return true;
				}
                // not exists; mark it deleted right away
                cacheMap.setDownloaded(from_uri, false);
                // Unlike the deleter path, this path sends no DELETED broadcast.
                cacheMap.setStatus(from_uri, CacheItem.Status.READY);
			}
			return true;
		}
		return false;
	}

	/**
	 * Get the cache item information
	 * @param from_uri The unique identifier for the cache item
	 * @return cache item details
	 */
	public CacheItem getItem(String from_uri) {
		// Falls back to CacheItem.empty() rather than null when there is no map; with a map, the
		// result for an unknown URI is whatever the map returns.
		if (cacheMap != null) {
			return cacheMap.getItem(from_uri);
		}

		return CacheItem.empty();
	}

	/**
	 * Known means present in the map in any state; isCached below asks the map whether the item
	 * counts as cached.
	 */
	public boolean isKnown(String from_uri) {
		if (cacheMap != null) {
			return cacheMap.contains(from_uri);
		}
		return false;
	}

    public boolean isCached(String from_uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(from_uri);
        }

        return false;
    }

    public String getFilePath(String from_uri) {
        // Returns the stored path even for items that are not downloaded, for example an item
        // whose download was queued and got its path from createPath; returns an empty string when
        // there is no map.
        if (cacheMap != null) { // return even if not isCached
            return cacheMap.getPath(from_uri);
        }
        return "";
    }

	/**
	 * Downloads an audio file
	 * @param from_uri the url of the audio download
	 * @return false if the download could not be started
	 */
	public boolean downloadFile(final String from_uri) {
		// Never overwrites, never autoplays and passes no PendingIntent, so a cached file whose
		// file exists is answered with ALREADY_IN_CACHE.
		return download(from_uri, false, false, null);
	}

	/**
	 * Updates the download status of a file
	 * @param from_uri the url of the audio download
	 * @param status one of {@link CacheItem.Status}
	 */

	public void setStatus(final String from_uri, final CacheItem.Status status) {
        // cacheMap is null only after onDestroy; in that case this setter and the two below drop
        // the update.
        if (cacheMap != null) {
            cacheMap.setStatus(from_uri, status);
        }
	}

	/**
	 * Updates the download progress of a file
	 * @param from_uri the url of the audio download
	 * @param progress the download progress
	 */
	public void setProgress(final String from_uri, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(from_uri, progress);
        }
	}

    public void setDownloaded(final String from_uri, final boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(from_uri, downloaded);
        }
    }


	final void broadcastError() {
		// Generic ERROR with an empty FILE extra and no ERROR_MESSAGE. It is sent for saver
		// errors, loader errors and downloader errors without a message, so the intent alone does
		// not tell these apart.
		Intent intent = new Intent();
		intent.setAction("com.dalnobex.pharis.moein3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalnobex.pharis.moein3.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
	}

    final void broadcastErrorMessage(String from_uri, String message) {
        // Same ERROR action, with the item URI as FILE and a readable message; used for failed
        // deletions and for downloader errors that carry a message.
        Intent intent = new Intent();
        intent.setAction("com.dalnobex.pharis.moein3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnobex.pharis.moein3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalnobex.pharis.moein3.extra.FILE", from_uri);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Carries a cache file name in FILENAME and is shared by saver and loader cancellations.
        Intent intent = new Intent();
        intent.setAction("com.dalnobex.pharis.moein3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnobex.pharis.moein3.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        // Sent when a loaded file becomes the current map and after a merge; for a merge, the name
        // is the file that was merged away, not currentFile.
        Intent intent = new Intent();
        intent.setAction("com.dalnobex.pharis.moein3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnobex.pharis.moein3.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from_uri, String path) {
        // Uses the same FROM_URI and TO_PATH extras as the DELETED, DOWNLOADING and
        // ALREADY_IN_CACHE events.
        Intent intent = new Intent();
        intent.setAction("com.dalnobex.pharis.moein3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnobex.pharis.moein3.extra.FROM_URI", from_uri);
        intent.putExtra("com.dalnobex.pharis.moein3.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Uses the channel id audio_cache, which onCreate creates on Android O and later; the builder
     * is made once and reused by download and by progress updates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Created lazily, and set back to null by the receivers once it empties, which is why
     * isPending checks for null. ArraySet ignores duplicates, so a URI added both by download and
     * by a DOWNLOADING reply is held once and removed by a single reply.
     */
    private void addPendingDownload(String from_uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(from_uri);
    }



    final void broadcastDeleted(String from_uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.dalnobex.pharis.moein3.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalnobex.pharis.moein3.extra.FROM_URI", from_uri);
		intent.putExtra("com.dalnobex.pharis.moein3.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
	}





    /**
	 *  Starts a download of a file into the cache.
	 *
	 * @param from_uri the url of the audio download
	 * @param overwrite if false, a file that is already in the cache is not downloaded again
	 * @param is_autoplay passed on to the downloader; when true, pi is sent once the download completes
	 * @param pi to be sent once the auto play download completes
	 * @return true if a download was started or is already pending, or the file was already in cache
	 */
    public boolean download(final String from_uri, final boolean overwrite, boolean is_autoplay, PendingIntent pi) {
        // Checked before the null and map checks: a pending URI returns true with no new request,
        // even when overwrite is true.
        if (isPending(from_uri)) {
            return true; // no further action required now.
        }



		// A null map here means onDestroy has already run.
		if (cacheMap == null || from_uri == null || from_uri.length() <= 0) {
			return false;
		}

		// check availability in file system:
		if (overwrite == false
				&& cacheMap.isCached(from_uri)) {

			// get the path from cacheMap
			String path = cacheMap.getPath(from_uri);

			File tfile = new File(path);

			// The map can count an item as cached while its file is gone; only an existing file
			// takes this shortcut.
			if (tfile.exists()) {

				// mark cache item as ready now
				cacheMap.setStatus(from_uri, CacheItem.Status.READY);

				// ALREADY_IN_CACHE is sent instead of starting a downloader, so activeDownloads
				// and pendingDownloads stay unchanged.
				Intent intent = new Intent();
				intent.setAction("com.dalnobex.pharis.moein3.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.dalnobex.pharis.moein3.extra.FROM_URI", from_uri);
				intent.putExtra("com.dalnobex.pharis.moein3.extra.TO_PATH", path);
                localBroadcast.sendBroadcast(intent);

				return true;
			}

            // ..still let the file be downloaded again if it was cached but missing
		}


		// let's do a download for from_uri
		if (ConnectivityChecker.isAvailable() == true) {

            cacheMap.setStatus(from_uri, CacheItem.Status.QUEUED); // apply change now as it might take some time for file to report downloading


            // continue with download:

            File tfolder = new File(cacheMap.getDirectory());
            // The result of mkdirs is not checked; it returns false both when the folder already
            // exists and when it cannot be created.
            tfolder.mkdirs();

		    // A path is taken from createPath on every download, including re-downloads of cached
		    // items, and is stored in the map before the request goes out, so getFilePath reflects
		    // it at once.
		    String path = cacheMap.createPath(from_uri);

			cacheMap.setPath(from_uri, path); // save to memory


            // start a download to file:

			Intent intent = new Intent(this, FileDownloader.class);

			// FileDownloaderReceiver reads AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT from
			// the downloader's replies, and compares the file name with currentFile to decide
			// whether a reply belongs to the current map.
			intent.putExtra("com.dalnobex.pharis.moein3.extra.FROM_URI", from_uri);
			intent.putExtra("com.dalnobex.pharis.moein3.extra.TO_PATH", cacheMap.getPath(from_uri));
			intent.putExtra("com.dalnobex.pharis.moein3.extra.ACCEPT_HEADER", "audio/*");
			// autoplay mode
			intent.putExtra("com.dalnobex.pharis.moein3.extra.AUTOPLAY", is_autoplay);
            // add filename mode
            intent.putExtra("com.dalnobex.pharis.moein3.extra.AUDIO_CACHE_FILENAME", currentFile);
            // timestamp
            intent.putExtra("com.dalnobex.pharis.moein3.extra.TIMESTAMP", System.currentTimeMillis());

            // pi is attached only when one is given. The OVERWRITE extra that follows is always
            // false, so the overwrite argument only decides whether the cached-file shortcut above
            // is skipped.
            if (pi != null) {
                intent.putExtra("com.dalnobex.pharis.moein3.extra.AUTOPLAY_INTENT", pi);
            }
			// overwrite
			intent.putExtra("com.dalnobex.pharis.moein3.extra.OVERWRITE", false);
			// unacceptable mime type list
			ArrayList<String> nameList = new ArrayList<>();
			nameList.add("text/html");
			intent.putStringArrayListExtra("com.dalnobex.pharis.moein3.extra.UNACCEPTABLE_MIME_TYPES", nameList);

            // place us in foreground mode
            NotificationCompat.Builder builder = getNotificationBuilder()
                    .setContentText("");
            Notification notification = builder.build();

            // Counted before the downloader starts, so the count already includes this download
            // when its first reply arrives; later downloads call startForeground with the same id
            // and update the one notification.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);

            startService(intent);

            // Added after the request, so a second download call for this URI before any reply
            // arrives returns true at the isPending check instead of starting a second download.
            addPendingDownload(from_uri);

            return true;

		}

		// Reached only when ConnectivityChecker reports no connection; the item's status is left
		// unchanged.
		return false;
	}


    /**
     * Handles the saver's three replies in the same way apart from the event sent: each ignores
     * replies for any file other than savingFile, clears savingFile, then loads queuedFile if one
     * is waiting. Only SAVED moves lastSaveTime, so after a cancelled or failed save the changes
     * still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalnobex.pharis.moein3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.FILENAME");

                // only the file we are saving
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }

                // A change made after the save started may not be in the file.
                lastSaveTime = savingTime;

                // to broadcast, use localBroadcastManager (same application)
                Intent intent2 = new Intent();
                intent2.setAction("com.dalnobex.pharis.moein3.AudioCache.broadcast.SAVED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra("com.dalnobex.pharis.moein3.extra.FILENAME", filename);
                localBroadcast.sendBroadcast(intent2);

                // Cleared after the SAVED event, which allows the next startSaving for this name.
                savingFile = "";

                // load queued file:
                if (queuedFile != null && queuedFile.length() > 0) {
                    // loadFile clears queuedFile itself when it loads that name; the assignment
                    // below also covers the case where loadFile returned early because the name
                    // matched loadingFile.
                    loadFile(queuedFile);
                    queuedFile = "";
                }
            }
            else if ("com.dalnobex.pharis.moein3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.FILENAME");

                // only the file we are saving
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }

                broadcastCancelled(filename);

                savingFile = "";

                // load queued file:
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadFile(queuedFile);
                    queuedFile = "";
                }
            }
            else if ("com.dalnobex.pharis.moein3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.FILENAME");

                // only the file we are saving
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }

                // Sent as the generic error, so the failed file name is not included in the event.
                broadcastError();

                savingFile = "";

                // load queued file:
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadFile(queuedFile);
                    queuedFile = "";
                }
            }

        }
    }

    /**
     * Turns loader replies into changes of the current map. A LOADED reply either adopts the
     * loaded map for currentFile or, with MERGE_AND_DELETE, merges the current map into the loaded
     * one, registers the result under currentFile, and removes the other file from disk and from
     * the registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalnobex.pharis.moein3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.FILENAME");

                if (filename == null || filename.length() <= 0) {
                    return;
                }

                boolean merge_and_delete = intent.getBooleanExtra("com.dalnobex.pharis.moein3.extra.MERGE_AND_DELETE", false);

                if (merge_and_delete) { // merge the loaded file into the current map and delete it
                    // A file cannot be merged into itself, so a merge reply naming the current
                    // file is ignored.
                    if (filename.equals(currentFile)) {
                        return;
                    }

                    AudioCacheMap map = getCacheMap(filename);
                    // Without a map registered under filename there is nothing to merge, and the
                    // reply is dropped.
                    if (map == null) {
                        return;
                    }

                    map.deleteListener = deleteListener;
                    map.statusListener = statusListener;

                    // merge if it is not the same map
                    if (map != cacheMap && cacheMap != null) {
                        // merge the in-memory items of the current map into "map"
                        map.merge(cacheMap);
                    }

                    // From here on the loaded map, now holding the merged items, is current, and
                    // currentFile keeps its name.
                    cacheMap = map;
                    registerCacheMap(currentFile, cacheMap); // the merged map now belongs to the current file


                    // Now let's delete the file off the disk
                    File fp = AudioCacheService.this.getFileStreamPath(filename);
                    final String absolutePath = fp.getAbsolutePath();

                    if (fp.exists()) {
                        // The delete result is ignored; the not-found flag and the registry
                        // removal below happen whether or not the file existed or was deleted.
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {}
                        });
                        deleter.execute(absolutePath);
                    }

                    // From now on isNotFound reports true for the merged-away name.
                    markNotFound(AudioCacheService.this, filename); // -> set on preferences

                    // cleanup
                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                        // Removes only the entry for the merged-away name; the same map object
                        // stays registered under currentFile.
                        cacheMaps.remove(filename);
                    }


                    // Counts the merge as an unsaved change, so the next saveIfChanged or
                    // ONLY_IF_CHANGED save writes the combined map.
                    lastUsedTime = System.currentTimeMillis();


                    broadcastLoaded(filename);


                    return;
                }

                // A LOADED reply without the merge flag for a file that is not current is ignored
                // here and leaves loadingFile unchanged.
                if (filename.equals(currentFile)) {

                    // Adopts the map now registered under filename, merging the previous current
                    // map into it when the two differ.
                    setCurrentFile(filename, true);

                    // we have just loaded this file; no need to load it again:
                    if (filename.equals(queuedFile)) {
                        queuedFile = "";
                    }

                    // Marks the adopted map as changed, so it counts as unsaved.
                    lastUsedTime = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    loadingFile = "";

                    return;
                }

            }

            else if ("com.dalnobex.pharis.moein3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.FILENAME");

                // Only the load in progress can be cancelled; replies naming any other file are
                // dropped. The merge flag is not checked on this path.
                if (filename != null && filename.equals(loadingFile)) {

                    broadcastCancelled(filename);

                    loadingFile = "";
                }
            }
            else if ("com.dalnobex.pharis.moein3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.FILENAME");

                boolean merge_and_delete = intent.getBooleanExtra("com.dalnobex.pharis.moein3.extra.MERGE_AND_DELETE", false);

                // For a merge request, a missing file is recorded with markNotFound, and the
                // current map and loadingFile are left untouched.
                if (merge_and_delete) {
                    markNotFound(AudioCacheService.this, filename); //-->preferences
                    return;
                }

                if (filename != null && filename.equals(loadingFile)) {

                    broadcastError();

                    loadingFile = "";
                }
            }
            else if ("com.dalnobex.pharis.moein3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.FILENAME");

                boolean merge_and_delete = intent.getBooleanExtra("com.dalnobex.pharis.moein3.extra.MERGE_AND_DELETE", false);

                if (merge_and_delete) { // no action
                    return;
                }

                if (filename != null && filename.equals(loadingFile)) {

                    broadcastError();

                    loadingFile = "";

                }
            }

        }
    }


    /**
     * Handles replies from AudioCacheUpdater, which this service starts for downloads finished for
     * a cache file other than the current one. Only a key still in pendingDownloads changes the
     * counters; each such reply removes the key, decrements activeDownloads and, when that reaches
     * zero, saves if changed and leaves the foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalnobex.pharis.moein3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.KEY");

                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.PATH");

                // The autoplay intent is sent before the pending check, so it fires for keys this
                // service does not track as well; a cancelled PendingIntent is ignored.
                boolean autoplay = intent.getBooleanExtra("com.dalnobex.pharis.moein3.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent pi = intent.getParcelableExtra("com.dalnobex.pharis.moein3.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try { pi.send(); }catch (PendingIntent.CanceledException e) {}
                    }
                }

                if (isPending(key)) {
                    // remove pending download:
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // DOWNLOADED is sent for tracked and untracked keys alike; only tracked keys
                    // touch activeDownloads.
                    broadcastDownloaded(key, path);

                    activeDownloads--;

                    // Clamping keeps the count at zero when tracked replies outnumber started
                    // downloads, for example for a URI added to pendingDownloads only by a
                    // DOWNLOADING reply: 0 minus 1 gives -1, which is reset to 0. saveIfChanged
                    // runs before stopForeground.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(key, path);
                }

            }
            else if ("com.dalnobex.pharis.moein3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.KEY");

                if (key == null || key.length() <= 0) {
                    return;
                }

                // Same bookkeeping as SAVED, but no event is sent; the cancellation or error is
                // not broadcast from here.
                if (isPending(key)) {
                    // remove pending download:
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            }
            else if ("com.dalnobex.pharis.moein3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.KEY");

                if (key == null || key.length() <= 0) {
                    return;
                }

                if (isPending(key)) {
                    // remove pending download:
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            }
        }
    }


    /**
     * Handles FileDownloader replies. A reply counts when its AUDIO_CACHE_FILENAME equals
     * currentFile or the current map already holds its URI; otherwise the reply is ignored, except
     * that DOWNLOADED for another cache file is handed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.AUDIO_CACHE_FILENAME");
            // Computed once per reply from the file name that download tagged the request with.
            boolean isCurrentFile = (filename != null && filename.equals(currentFile));

            if ("com.dalnobex.pharis.moein3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.FROM_URI");
                if (from_uri == null || from_uri.length() <= 0) {
                    return;
                }

                // A DOWNLOADING reply for any URI the map knows adds it to pendingDownloads,
                // including downloads not started by download here; activeDownloads only grows in
                // download.
                if (isCurrentFile || cacheMap.contains(from_uri)) {
                    String path = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.TO_PATH");
                    cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADING);

                    // add pending download:
                    addPendingDownload(from_uri);

                    // broadcast event, use localBroadcastManager (same application)
                    Intent intent2 = new Intent();
                    intent2.setAction("com.dalnobex.pharis.moein3.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.dalnobex.pharis.moein3.extra.FROM_URI", from_uri);
                    intent2.putExtra("com.dalnobex.pharis.moein3.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(intent2);
                }
            }

            if ("com.dalnobex.pharis.moein3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0){
                    if (isCurrentFile || cacheMap.contains(from_uri)) {
                        String path = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.TO_PATH");
                        cacheMap.setDownloaded(from_uri, true);
                        cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADED);

                        // resolve autoplay:
                        boolean autoplay = intent.getBooleanExtra("com.dalnobex.pharis.moein3.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.dalnobex.pharis.moein3.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Taken before the URI is removed below, because isPending would be false
                        // afterwards.
                        boolean needsReduce = (isCurrentFile || isPending(from_uri));
                        // remove pending download:
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from_uri, path);

                        // Example: one download started for the current file makes activeDownloads
                        // 1; its DOWNLOADED reply sets needsReduce, the count drops to 0, so the
                        // map is saved if changed and the foreground notification is removed.
                        if (needsReduce) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }


                    }

                    // update the cache file the download belongs to if it is not the current one:
                    if (!isCurrentFile) {
                        // Also runs when the current map matched the URI above, so a download
                        // tagged with another cache file is recorded in the current map and,
                        // through AudioCacheUpdater, in that file as well.
                        String path = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.TO_PATH");

                        // The file name, URI and path must all be non-empty for the updater
                        // hand-off; otherwise the reply ends here.
                        if (filename == null || filename.length() <= 0) {
                            return;
                        }
                        if (from_uri == null || from_uri.length() <= 0) {
                            return;
                        }
                        if (path == null || path.length() <= 0) {
                            return;
                        }

                        Intent intent2 = new Intent("com.dalnobex.pharis.moein3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first, so the three updater extras set after them win on any
                            // clash of keys.
                            intent2.putExtras(intent.getExtras());
                        }

                        intent2.putExtra("com.dalnobex.pharis.moein3.extra.AUDIO_CACHE_FILENAME", filename);
                        intent2.putExtra("com.dalnobex.pharis.moein3.extra.KEY", from_uri);
                        intent2.putExtra("com.dalnobex.pharis.moein3.extra.PATH", path);

                        // The updater's SAVED, CANCELLED and ERROR replies are handled by
                        // AudioCacheUpdaterReceiver.
                        ContextCompat.startForegroundService(AudioCacheService.this, intent2);

                    }
                }
            }
            else if ("com.dalnobex.pharis.moein3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(from_uri)) {
                        // Both byte counts default to 0 when the extra is missing.
                        long progress_bytes = intent.getLongExtra("com.dalnobex.pharis.moein3.extra.PROGRESS_BYTES", 0);
                        long total_bytes = intent.getLongExtra("com.dalnobex.pharis.moein3.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.TO_PATH");

                        String filename2 = "";

                        // file name part of the path
                        if (path != null) {
                            filename2 = path;
                            // Keeps the part after the last slash, or after the last backslash
                            // when there is no slash; for example /data/cache/a1.mp3 shows a1.mp3,
                            // and a path with neither separator is shown whole.
                            int i = filename2.lastIndexOf('/');
                            if (i < 0) {
                                i = filename2.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                ++i;
                                filename2 = filename2.substring(i);
                            }
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText(filename2)
                                .setProgress((int) total_bytes, (int) progress_bytes, false);

                        Notification notification = builder.build();


                        // Uses the same id as startForeground in download, so this replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.dalnobex.pharis.moein3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(from_uri)) {
                        cacheMap.setStatus(from_uri, CacheItem.Status.CANCELLED);

                        // A reply for the current file decrements the count even when its URI is
                        // not pending; for other files, only a pending URI does.
                        if (isCurrentFile || isPending(from_uri)) {
                            // remove pending download:
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.dalnobex.pharis.moein3.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(from_uri)) {
                        cacheMap.setStatus(from_uri, CacheItem.Status.ERROR);

                        String error_message = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.ERROR_MESSAGE");
                        // When the downloader sends a message, the ERROR broadcast carries it with
                        // the URI as FILE. Otherwise the generic error with an empty FILE is sent.
                        if (error_message != null && error_message.length() > 0) {
                            broadcastErrorMessage(from_uri, error_message);
                        } else {
                            broadcastError();
                        }

                        // Same rule as for cancellations: the current file, or a pending URI for
                        // another file, ends one tracked download.
                        if (isCurrentFile || isPending(from_uri)) {
                            // remove pending download:
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    final boolean isPending(String from_uri) {
        // Returns false for a null URI and when no downloads are tracked, because the set is null
        // then.
        return (pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri));
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
		super.onCreate();
        // Initialized first, because download and deleteFile consult
        // ConnectivityChecker.isAvailable.
        ConnectivityChecker.init(this);

        // initialize a local broadcast handler
        localBroadcast = LocalBroadcastManager.getInstance(this);

        // notifications:
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; this channel's id must match the one in
        // getNotificationBuilder. It has low importance, is hidden on the lock screen, and shows
        // no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }


        // initialize cacheMap:
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			// Replaces a missing map or the shared EMPTY placeholder with a new one;
			// statusListener is then attached, so status changes are broadcast.
			cacheMap = new AudioCacheMap(deleteListener);
		}

        cacheMap.statusListener = statusListener;


        // initialize the receivers that receive messages from the downloader, saver, loader and updater:

		if (downloaderReceiver == null) {
            // Each filter lists exactly the actions that the matching onReceive compares against,
            // with the default category the senders add.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dalnobex.pharis.moein3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalnobex.pharis.moein3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalnobex.pharis.moein3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dalnobex.pharis.moein3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalnobex.pharis.moein3.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.dalnobex.pharis.moein3.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.dalnobex.pharis.moein3.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.dalnobex.pharis.moein3.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, intentFilter);
                savingFile = ""; // no save is pending
			}
		}
		if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.dalnobex.pharis.moein3.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.dalnobex.pharis.moein3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.dalnobex.pharis.moein3.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.dalnobex.pharis.moein3.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = ""; // no load is pending
			}
		}
		if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.dalnobex.pharis.moein3.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.dalnobex.pharis.moein3.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.dalnobex.pharis.moein3.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, intentFilter);
			}
		}

	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must not be null here, because both are dereferenced without
        // checks.
        String action = intent.getAction();

        if (action.equals("com.dalnobex.pharis.moein3.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.dalnobex.pharis.moein3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile; when both are empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            boolean only_if_changed = intent.getBooleanExtra("com.dalnobex.pharis.moein3.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save is skipped unless a status change is newer than the
            // start of the last confirmed save.
            if (only_if_changed && !hasUnsavedChanges()) {
                return START_NOT_STICKY; // nothing to do...
            }

            saveToCache(filename);
        }
        else if (action.equals("com.dalnobex.pharis.moein3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.FILENAME");
            // Same fallback to currentFile; loadFile ignores an empty name.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            loadFile(filename);
        }
        else if (action.equals("com.dalnobex.pharis.moein3.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.dalnobex.pharis.moein3.AudioCache.action.DOWNLOAD")) {
            String from_uri = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.dalnobex.pharis.moein3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalnobex.pharis.moein3.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.dalnobex.pharis.moein3.extra.AUTOPLAY_INTENT");

            // The extras map one to one onto download's parameters; its boolean result is dropped,
            // so a refused download shows only as the absence of events.
            download(from_uri, overwrite, autoplay, pi);
        }
        else if (action.equals("com.dalnobex.pharis.moein3.AudioCache.action.DELETE")) {
            String from_uri = intent.getStringExtra("com.dalnobex.pharis.moein3.extra.FROM_URI");

            deleteFile(from_uri);
        }

        // Every action returns START_NOT_STICKY, so the system does not restart the service just
        // to redeliver a command.
        return START_NOT_STICKY;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }


    @Override
    public void onDestroy() {

		// Receivers are unregistered before the final save, so this instance handles no reply to
		// that save.
		if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
            savingFile = "";
		}
		if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
            loadingFile = "";
		}
		if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

        // Runs while cacheMap is still set; startSaving registers the map in the static registry,
        // where the saver can find it after this service is gone.
        saveIfChanged();

        if (cacheMap != null) {
            // The map stays in the static registry after the service ends; detaching the listeners
            // stops it from calling back into this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
        super.onLowMemory();
    }




}
