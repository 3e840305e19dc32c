/*
 * Runs the launcher activity. It builds the list from two parallel resource arrays and binds
 * AudioCacheService. On the first start it sends an EXPAND request to the playlist manager
 * service. A tap registers a local broadcast receiver for the item and starts a playlist load.
 * handleTrack copies a track into the track fields, shows them and asks the bound cache to
 * download the track's file. A long-press shows dialog 3 and reads the cached file's tags on a
 * worker thread, returning to the UI thread with the result. The track fields are shared state,
 * read by updateTrackViews, refreshTrackUi and dialog 2.
 */
package com.dalnobex.pharis.moein3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: lists the sample entries, binds the audio cache, seeds and expands the
 * playlist on the first start, shows an item's track on a tap and its tags on a long-press.
 */
public class Audio520602 extends Activity {
	/**
	 * This one name is checked for existence on the first start, is where the EXPAND request
	 * saves, and is what loadTrack loads, so all three uses must stay the same.
	 */
	static final String PLAYLIST_FILE = "playlist";
	static final String AUDIO_CACHE_FILE = "audiocache";
	static final String PLAYLIST_ID = "samples";
	private static final String EXTRA_PREFIX = "com.dalnobex.pharis.moein3.PlaylistManager.extra.";

	/**
	 * When non-null, refreshTrackUi shows the panel and writes this text into the extra line;
	 * handleTrack clears it.
	 */
	String playlistError;
	String trackName;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackExtra;
	String trackPath;
	boolean trackInfoLoaded;

	/**
	 * Null until onServiceConnected runs and again after a disconnect, so every use checks for
	 * null; a tap made before binding completes skips caching.
	 */
	AudioCacheApi cache;

	private View trackPanel;
	private TextView nameView;
	private TextView titleView;
	private TextView artistView;
	private TextView albumView;
	private TextView extraView;
	private TextView pathView;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// After the unchecked cast, the service is also used as AudioCacheService to select
			// AUDIO_CACHE_FILE as its current cache file.
			cache = ((ServiceBinder<AudioCacheService>) binder).getService();
			((AudioCacheService) cache).setCurrentFile(AUDIO_CACHE_FILE, true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio520602);
		trackPanel = findViewById(R.id.track_panel);
		nameView = (TextView) findViewById(R.id.track_name);
		titleView = (TextView) findViewById(R.id.track_title);
		artistView = (TextView) findViewById(R.id.track_artist);
		albumView = (TextView) findViewById(R.id.track_album);
		extraView = (TextView) findViewById(R.id.track_extra);
		pathView = (TextView) findViewById(R.id.track_path);

		Resources res = getResources();
		String[] titles = res.getStringArray(R.array.playlist_titles);
		String[] files = res.getStringArray(R.array.playlist_files);
		List<AudioItem> items = new ArrayList<AudioItem>();
		// Indexed by files.length, so titles must hold at least as many entries as files or the
		// loop throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < files.length; i++)
			items.add(new AudioItem(titles[i], files[i]));
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<AudioItem>(this,
				android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				loadTrack((AudioItem) parent.getItemAtPosition(position));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				showTrackInfo((AudioItem) parent.getItemAtPosition(position));
				// Returning true consumes the long-press, so the click listener does not also load
				// the track.
				return true;
			}
		});

		// Binding completes asynchronously; cache stays null until the connection callback runs.
		bindService(new Intent(this, AudioCacheService.class), connection,
				Context.BIND_AUTO_CREATE);

		// First start: the playlist is expanded from the resources and saved for later starts.
		if (!getFileStreamPath(PLAYLIST_FILE).exists()) {
			Audio520602_PlaylistManager.setCurrentPlaylist(new Playlist(
					PLAYLIST_ID, getString(R.string.playlist_name)));
			Intent intent = new Intent(
					Audio520602_PlaylistManager.getActionPrefix() + "action.EXPAND",
					null, this, Audio520602_PlaylistManager.class);
			// Only resource ids travel in the intent, not the arrays. FILENAME and
			// SAVE_AFTER_EXPANDING point the result at PLAYLIST_FILE, so on later starts the file
			// exists and this block is skipped.
			intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
			intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
			intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
					R.array.playlist_descriptions);
			intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
					R.array.playlist_track_types);
			intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
			intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
			startService(intent);
		}
	}

	@Override
	protected void onDestroy() {
		unbindService(connection);
		super.onDestroy();
	}

	/**
	 * Waits for the item's track in the playlist, loading the saved playlist unless the manager
	 * is already loading or expanding one.
	 */
	final void loadTrack(AudioItem item) {
		// A receiver is registered on every tap, tied to the item's path, so it waits for playlist
		// broadcasts whether or not this call starts a load.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				new PlaylistListener(new AudioPlaylistListener(this, item),
						item.path), PlaylistListener.createFilter());
		// When the manager is already loading or expanding, no new load is started; the receiver
		// above is left waiting.
		if (!Audio520602_PlaylistManager.isLoadingOrExpanding(this))
			startService(Audio520602_PlaylistManager.createLoadIntent(this,
					PLAYLIST_FILE));
	}

	/**
	 * Shows the track's title and description, and caches its audio.
	 */
	void handleTrack(AudioItem item, Track track) {
		// Clearing the error lets refreshTrackUi keep the track's description in the extra line
		// instead of the error text.
		playlistError = null;
		trackName = item.name;
		trackTitle = track.title;
		// The playlist track carries only a title and a description, so artist and album stay
		// blank here.
		trackArtist = "";
		trackAlbum = "";
		trackExtra = track.description;
		trackPath = item.path;
		updateTrackViews();
		// Set after updateTrackViews so that refreshTrackUi then makes the filled panel visible.
		trackInfoLoaded = true;
		refreshTrackUi();
		// With no bound cache the download is skipped, but the track is still shown.
		if (cache != null)
			cache.downloadFile(track.file);
	}

	/**
	 * Shows the progress dialog, then the item's tags: read off the main thread when the file is
	 * cached, blank otherwise.
	 */
	final void showTrackInfo(final AudioItem item) {
		showDialog(3);
		// Only a downloaded item is read; getFilePath maps the item's URL key to its local file.
		if (cache != null && cache.isCached(item.path)) {
			final String path = cache.getFilePath(item.path);
			new Thread(new Runnable() {
				@Override
				public void run() {
					final TrackInfo info;
					try {
						// Catches Exception rather than only IOException because
						// MediaMetadataRetriever.setDataSource throws IllegalArgumentException for
						// a file it cannot open.
						info = readTrackInfo(path);
					} catch (Exception e) {
						runOnUiThread(new AudioTrackErrorRunnable(Audio520602.this));
						return;
					}
					// Views and dialogs may be touched only on the main thread, so the result is
					// posted back with runOnUiThread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AudioTrackInfoCallback(Audio520602.this, item)
									.onTrackInfo(info);
						}
					});
				}
			}).start();
		} else
			runOnUiThread(new AudioTrackInfoRunnable(this, item));
	}

	/**
	 * Reads the file's title, artist and album; null when it has none of them.
	 */
	static TrackInfo readTrackInfo(String path) throws IOException {
		// release in finally frees the retriever even when setDataSource or extraction throws.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String title = retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			// With no tags at all, null is returned instead of an all-blank TrackInfo; partial
			// tags are padded, e.g. title "A" with no artist or album gives ("A", "", "").
			if (title == null && artist == null && album == null)
				return null;
			return new TrackInfo(title == null ? "" : title,
					artist == null ? "" : artist, album == null ? "" : album);
		} finally {
			retriever.release();
		}
	}

	void updateTrackViews() {
		nameView.setText(trackName);
		titleView.setText(trackTitle);
		artistView.setText(trackArtist);
		albumView.setText(trackAlbum);
		extraView.setText(trackExtra);
		pathView.setText(trackPath);
	}

	/**
	 * Shows the track panel once track info is loaded, with a playlist error in its extra line.
	 */
	void refreshTrackUi() {
		// Either loaded info or an error shows the panel, so an error is visible even before any
		// track has loaded.
		trackPanel.setVisibility(trackInfoLoaded || playlistError != null
				? View.VISIBLE : View.GONE);
		// Overrides the text that updateTrackViews put in extraView, so it must run after that
		// call.
		if (playlistError != null)
			extraView.setText(getString(R.string.playlist_error, playlistError));
	}

	void clearTrackDialog() {
		// The activity keeps a built dialog per id; removing dialog 2 makes the next showDialog(2)
		// rebuild it from the current track fields.
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			// The message takes the field values at the moment the dialog is built.
			return new AlertDialog.Builder(this)
					.setTitle(trackName)
					.setMessage(getString(R.string.track_info, trackTitle,
							trackArtist, trackAlbum, trackExtra, trackPath))
					.setPositiveButton(android.R.string.ok, null).create();
		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			// Indeterminate because reading the tags reports no progress.
			dialog.setIndeterminate(true);
			return dialog;
		}
		// Any other id falls through to the superclass.
		return super.onCreateDialog(id);
	}
}
