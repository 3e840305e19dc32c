/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is recorded in SharedPreferences, so the static is…Expanding helpers can
 * query it from other components, and results go out as local broadcasts. LOAD reads a file
 * through Playlist.PlaylistFile, rejects it when too old, and on success makes it the static
 * current playlist. EXPAND builds a new playlist from four string-array resources using the
 * current playlist's settings and can save it afterwards; SAVE writes the current playlist to a
 * private file. EXPAND and SAVE both read currentPlaylist, so they need a LOAD or
 * setCurrentPlaylist first. CANCEL is acted on in onStartCommand, which flags the running loader
 * or expander from the main thread for the worker to check.
 */
package com.dalnobex.pharis.moein3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio520602_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.dalnobex.pharis.moein3.Audio520602.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dalnobex.pharis.moein3.PlaylistManager.";
	private static final String PREFS_NAME = "com.dalnobex.pharis.moein3.Audio520602.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	private static final String IEXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String IEXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String IEXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String IEXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String IEXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String IEXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String IEXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String IEXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String IEXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	private LocalBroadcastManager broadcaster;
	/**
	 * Set by onStartCommand on the main thread and read by the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever file operation ran last, load or save; onStartCommand and onDestroy mark it
	 * CANCELLED from outside the worker.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the status last written by setStatus; broadcasts read it, so each error
	 * path calls setStatus before broadcastError.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; LOAD and EXPAND replace it on success and SAVE writes it.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * The error broadcast always carries the current status; the filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String errorFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(IEXTRA_STATUS, status.name());
		if (errorFilename != null)
			intent.putExtra(IEXTRA_FILENAME, errorFilename);
		if (playlistId != null)
			intent.putExtra(IEXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored; valueOf throws IllegalArgumentException for a
	 * stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctxWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS))
			loadStatus = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return loadStatus;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus loadStatus = readStatus(ctxWrapper);
		return loadStatus == PlaylistStatus.SAVING
				|| loadStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus loadStatus = readStatus(ctxWrapper);
		return loadStatus == PlaylistStatus.LOADING
				|| loadStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus loadStatus = readStatus(ctxWrapper);
		return loadStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * All broadcast actions start with this prefix, so outside code can match them without the
	 * private constants.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audio520602_PlaylistManager.class);
		i.putExtra(IEXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// loads.
		i.putExtra(IEXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save process status
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status before any broadcast that follows.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String lastFilename = null;
		Playlist loaded = null;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(IEXTRA_FILENAME);
				// Without the extra, the max age defaults to 24 hours, 86,400,000 ms.
				long maxAge = intent.getLongExtra(IEXTRA_MAX_AGE_MILLISECS,
						24 * 3600 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					lastFilename = filename;
					loaded = loadPlaylist(filename, maxAge);
					// Cancellation wins over a result: a playlist loaded just before the cancel is
					// dropped, and currentPlaylist keeps its old value.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded == null) {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader ended in FAILED.
						Intent broadcast = new Intent();
						broadcast
								.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(IEXTRA_STATUS, status.name());
						broadcast.putExtra(IEXTRA_FILENAME, lastFilename);
						broadcaster.sendBroadcast(broadcast);
					} else {
						if (loaded != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// On load, currentPlaylist changes only here, after loadPlaylist has
							// already told AudioService.
							currentPlaylist = loaded;
							broadcast.putExtra(IEXTRA_FILENAME, lastFilename);
							broadcast.putExtra(IEXTRA_PLAYLIST_ID,
									loaded.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get current playlist
				Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				String playlistId;
				if (playlist == null) {
					playlistId = null;
					// Set status to error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					playlistId = playlist.id;
					boolean expand,
					save,
					saveAfter;
					// Each id names a string-array resource; files, titles, descriptions and track
					// types are passed to expand in that order.
					int filesId = intent.getIntExtra(IEXTRA_FILES_RES_ID, 0);
					int titlesId = intent
							.getIntExtra(IEXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(
							IEXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(
							IEXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(IEXTRA_FILENAME);
					saveAfter = intent.getBooleanExtra(
							IEXTRA_SAVE_AFTER_EXPANDING, false);
					// Only an empty filename stops the save here; a null filename still sets save,
					// and savePlaylist then reports ERROR_SAVING.
					save = (saveAfter && !"".equals(filename));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						expand = (playlist != null);
						if (expand) {
							Resources res = getResources();

							if (res == null) {
								expanded = null;
							} else {

								// Expand playlist
								expander = new Playlist.PlaylistExpander(
										playlist.id, playlist.name);
								if (expander == null) {
									expanded = null;
								} else {
									// Carry the playlist's properties over to the expander
									expander.options = playlist.options;
									expander.extras = playlist.extras;
									expander.metadata = playlist.metadata;
									expander.attributes = playlist.attributes;
									// A resource id of 0, the default for a missing extra, makes
									// getStringArray throw; the expansion then fails.
									try {
										expanded = expander.expand(res
												.getStringArray(filesId),
												res.getStringArray(titlesId), res
														.getStringArray(descriptionsId),
												res.getStringArray(trackTypesId))
												.toPlaylist();
									} catch (Resources.NotFoundException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
					// Checked even when expansion was skipped, because onStartCommand may have
					// cancelled the expander from another thread; a cancel reported above is not
					// reported again.
					if (status == PlaylistStatus.EXPANDING
							&& (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (status == PlaylistStatus.EXPANDING) {
						if (expanded != null) {
							// Set flag
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (expanded != null) {
								Intent broadcast = new Intent();
								broadcast
										.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								broadcast
										.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								broadcast
										.putExtra(IEXTRA_PLAYLIST_ID,
												expanded.id);
								broadcaster.sendBroadcast(broadcast);
							}
							// Save the playlist if necessary
							if (save) {
								// Saving moves the status from EXPANDED to SAVING and then to
								// SAVED or ERROR_SAVING, with its own broadcasts.
								savePlaylist(expanded, filename);
							}
						} else {
							// Set status to error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(IEXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	/**
	 * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING before any file
	 * is touched.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Published in the loader field so onStartCommand and onDestroy can see and mark this
			// write.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.state = Playlist.PlaylistFile.FileState.RUNNING;
					DataOutputStream dos = null;
					try {
						// openFileOutput in MODE_PRIVATE creates or overwrites the file in the
						// app's private files directory; a failure to open throws an IOException,
						// caught below with dos still null.
						dos = new DataOutputStream(new BufferedOutputStream(
								this.openFileOutput(filename,
										Context.MODE_PRIVATE)));
						// Save file
						loader.write(dos);
						// File saved
						loader.state = Playlist.PlaylistFile.FileState.COMPLETED;
					} catch (IOException e) {
						// Marks FAILED, then rethrows so the outer catch sends the single error
						// broadcast.
						loader.state = Playlist.PlaylistFile.FileState.FAILED;
						throw e;
					} finally {
						if (dos != null) {
							try {
								// Flush runs before close, and the nested finally closes the
								// stream even if flush throws; an exception from either, even
								// after a successful write, still ends in ERROR_SAVING.
								dos.flush();
							} finally {
								dos.close();
							}
						}
					}
					// Set flag
					setStatus(PlaylistStatus.SAVED);
					// Broadcast result
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(IEXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion that is still running on the worker.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stop service
				stopSelf();
			}
		}
		// The cancel intent is still handed to super and queued; the worker's CANCEL branch takes
		// no action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so its file write is not marked CANCELLED during teardown.
		if (status != PlaylistStatus.SAVING) {
			// Cancel a file operation that is still pending or running
			if (loader != null
					&& (loader.state == Playlist.PlaylistFile.FileState.PENDING
							|| loader.state == Playlist.PlaylistFile.FileState.RUNNING))
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null
				&& (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
						|| expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
			expander.cancel();
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist res = null;
		// Create loader
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Age is measured from just before loading: with the 24-hour default, a timestamp
				// 90,000,000 ms old is stale, and a timestamp later than now gives a negative age,
				// which also counts as stale.
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()
						|| loader.state == Playlist.PlaylistFile.FileState.FAILED) {
					res = null;
				} else {
					long age = time - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						res = null;
					} else {
						// The status becomes FRESH and AudioService is notified before the caller
						// stores the playlist in currentPlaylist.
						res = new Playlist(loader, this, (byte) 0);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(res);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file leaves res null and the status NOT_FOUND, so onHandleIntent sends
				// PLAYLIST_NOT_LOADED unless a cancel was flagged.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return res;
	}

	/**
	 * The string names the worker thread; the UNKNOWN status is set in memory only and is not
	 * written to preferences.
	 */
	public Audio520602_PlaylistManager() {
		super("Audio520602_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

}
