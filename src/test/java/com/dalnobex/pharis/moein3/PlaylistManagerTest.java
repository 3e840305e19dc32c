/*
 * Drives the playlist manager service under Robolectric by giving it expand, save, load and cancel
 * intents and then checking three things: the status it stores, the local broadcasts it sends, and
 * the current playlist it holds in static state. setUp clears that playlist, builds the service
 * and registers a receiver that records each broadcast in got. handle runs one job directly and
 * then drains the main looper so its broadcasts arrive before the status is read. The saved
 * playlist is a file under the app's file-stream path, named by the FILENAME extra, so a test can
 * save it, load it back, or corrupt it on disk.
 */
package com.dalnobex.pharis.moein3;

import static com.dalnobex.pharis.moein3.Audio520602_PlaylistManager.getCurrentPlaylist;
import static com.dalnobex.pharis.moein3.Audio520602_PlaylistManager.readStatus;
import static com.dalnobex.pharis.moein3.Audio520602_PlaylistManager.setCurrentPlaylist;
import static com.dalnobex.pharis.moein3.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the playlist manager's expand, load, save, cancel and status jobs through onHandleIntent,
 * checking the stored status, the local broadcasts and the current playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix shared by every extra name, both in the intents built here and in the broadcasts read
	 * back.
	 */
	private static final String X = "com.dalnobex.pharis.moein3.PlaylistManager.extra.";
	private final String prefix = Audio520602_PlaylistManager.getActionPrefix();
	/** Each broadcast as "name:status:playlist id". */
	private final List<String> got = new ArrayList<String>();
	private Application app;
	private Audio520602_PlaylistManager service;

	@Before
	public void setUp() {
		// The current playlist lives in static state and outlives a test, so it is cleared before
		// each one.
		setCurrentPlaylist(null);
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(Audio520602_PlaylistManager.class).create().get();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
				"PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
			filter.addAction(prefix + "broadcast." + name);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				// "broadcast." is 10 characters, so skipping prefix plus 10 leaves only the name,
				// as in "PLAYLIST_SAVED". A missing extra appears as "null", so an entry reads
				// like "PLAYLIST_SAVED:null:null".
				got.add(i.getAction().substring(prefix.length() + 10) + ":"
						+ i.getStringExtra(X + "STATUS") + ":" + i.getStringExtra(X + "PLAYLIST_ID"));
			}
		}, filter);
	}

	/**
	 * One track with a null description, so the save and load round trip must keep nulls as well
	 * as the non-default options, extras and attributes.
	 */
	private static Playlist sample() {
		Playlist p = new Playlist("p1", "Mix");
		p.options = 5;
		p.extras = "x";
		p.attributes = "a";
		p.tracks.add(new Track("http://h/1.mp3", "One", null, "audio"));
		return p;
	}

	/**
	 * Flattens a playlist into one comparable string: the playlist fields joined by commas, then
	 * "|" before each track's fields. Null fields appear as "null".
	 */
	private static String text(Playlist p) {
		StringBuilder s = new StringBuilder(p.id + "," + p.name + "," + p.options + ","
				+ p.extras + "," + p.metadata + "," + p.attributes);
		for (Track t : p.tracks)
			s.append("|" + t.file + "," + t.title + "," + t.description + "," + t.type);
		return s.toString();
	}

	private Intent intent(String action, String filename) {
		return new Intent(prefix + "action." + action).putExtra(X + "FILENAME", filename);
	}

	/**
	 * Asks for an expansion that saves afterwards, reading track files, titles, descriptions and
	 * types from four string-array resources.
	 */
	private Intent expand(String filename) {
		return intent("EXPAND", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true)
				.putExtra(X + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
	}

	/**
	 * onHandleIntent is called directly, so the job finishes before idle() delivers the local
	 * broadcasts it queued on the main looper.
	 */
	private PlaylistStatus handle(Intent i) {
		service.onHandleIntent(i);
		shadowOf(Looper.getMainLooper()).idle();
		return readStatus(app);
	}

	@Test
	public void expandMakesOneTrackPerFileAndSaves() {
		setCurrentPlaylist(sample());
		// The expansion keeps the playlist's id, name, options, extras and attributes, and
		// replaces its single track with one track per entry in the resource arrays.
		assertEquals(SAVED, handle(expand("list")));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED:null:p1", "PLAYLIST_SAVED:null:null"), got);
		String u = "http://localhost:8080/sample", t = text(getCurrentPlaylist());
		assertEquals("p1,Mix,5,x,null,a|" + u + "1.mp3,Sample one,First sample track,audio|"
				+ u + "2.mp3,Sample two,Second sample track,audio|"
				+ u + "3.mp3,Sample three,Third sample track,audio", t);
		// The file saved is the expansion.
		setCurrentPlaylist(null);
		assertEquals(FRESH, handle(Audio520602_PlaylistManager.createLoadIntent(app, "list")));
		assertEquals(t, text(getCurrentPlaylist()));
	}

	@Test
	public void saveThenLoadRestoresPlaylist() {
		setCurrentPlaylist(sample());
		assertEquals(SAVED, handle(intent("SAVE", "list")));
		setCurrentPlaylist(null);
		assertEquals(FRESH, handle(Audio520602_PlaylistManager.createLoadIntent(app, "list")));
		assertEquals(Arrays.asList("PLAYLIST_SAVED:null:null", "PLAYLIST_LOADED:null:p1"), got);
		assertEquals(text(sample()), text(getCurrentPlaylist()));
	}

	@Test
	public void failedLoadsKeepCurrentPlaylist() throws Exception {
		Playlist p = sample();
		setCurrentPlaylist(p);
		// A filename with no file gives NOT_FOUND, but an empty filename is reported as an ERROR
		// broadcast instead.
		assertEquals(NOT_FOUND, handle(Audio520602_PlaylistManager.createLoadIntent(app, "no")));
		assertEquals(ERROR_LOADING, handle(Audio520602_PlaylistManager.createLoadIntent(app, "")));
		handle(intent("SAVE", "list"));
		// Without a max age the limit is a day.
		assertEquals(FRESH, handle(intent("LOAD", "list")));
		setCurrentPlaylist(p);
		// Sleeping 5 ms makes the file at least 5 ms old, which is past the 1 ms limit given
		// below, so the load is refused as STALE.
		Thread.sleep(5);
		assertEquals(STALE, handle(intent("LOAD", "list").putExtra(X + "MAX_AGE_MILLISECS", 1L)));
		File f = app.getFileStreamPath("list");
		byte[] b = Files.readAllBytes(f.toPath());
		// Cutting off the last two bytes leaves a file that cannot be parsed.
		Files.write(f.toPath(), Arrays.copyOf(b, b.length - 2));
		assertEquals(ERROR_LOADING, handle(Audio520602_PlaylistManager.createLoadIntent(app, "list")));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND:null", "ERROR:ERROR_LOADING:null",
				"PLAYLIST_SAVED:null:null", "PLAYLIST_LOADED:null:p1",
				"PLAYLIST_NOT_LOADED:STALE:null", "PLAYLIST_NOT_LOADED:ERROR_LOADING:null"), got);
		assertSame(p, getCurrentPlaylist());
	}

	@Test
	public void expandAndSaveNeedPlaylistAndFilename() {
		// No current playlist is set yet, so both expand and save fail.
		assertEquals(ERROR_EXPANDING, handle(expand("list")));
		assertEquals(ERROR_SAVING, handle(intent("SAVE", "list")));
		setCurrentPlaylist(sample());
		assertEquals(ERROR_SAVING, handle(intent("SAVE", null)));
		// no array ids
		assertEquals(ERROR_EXPANDING, handle(intent("EXPAND", "list")));
		// The playlist id appears only in the last broadcast, the one sent after a current
		// playlist was set.
		assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING:null", "ERROR:ERROR_SAVING:null",
				"ERROR:ERROR_SAVING:null", "ERROR:ERROR_EXPANDING:p1"), got);
		// None of the failed jobs wrote the file.
		assertFalse(app.getFileStreamPath("list").exists());
	}

	@Test
	public void cancelStopsLaterLoadAndExpansion() {
		setCurrentPlaylist(sample());
		handle(expand("list"));
		Playlist expanded = getCurrentPlaylist();
		// Cleared so that got.get(0) is the first broadcast sent after the cancel.
		got.clear();
		// The cancel goes through onStartCommand rather than onHandleIntent, and the jobs handled
		// after it report as cancelled.
		service.onStartCommand(intent("CANCEL", null), 0, 1);
		assertEquals(CANCELLED_LOADING,
				handle(Audio520602_PlaylistManager.createLoadIntent(app, "list")));
		assertEquals("ERROR:CANCELLED_LOADING:null", got.get(0));
		assertEquals(CANCELLED_EXPANDING, handle(expand("list")));
		assertEquals("ERROR:CANCELLED_EXPANDING:p1", got.get(got.size() - 1));
		// The cancelled expansion leaves the playlist from the first expansion as the same object.
		assertSame(expanded, getCurrentPlaylist());
	}

	@Test
	public void statusQueriesAnswerFromStoredStatus() {
		final StringBuilder seen = new StringBuilder();
		SharedPreferences.OnSharedPreferenceChangeListener listener =
				new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				// Records the stored status after each preference change, followed by one letter
				// for each query that answers true.
				seen.append(readStatus(app) + ":"
						+ (Audio520602_PlaylistManager.isLoadingOrExpanding(app) ? "L" : "")
						+ (Audio520602_PlaylistManager.isSavingOrExpanding(app) ? "S" : "")
						+ (Audio520602_PlaylistManager.isExpanding(app) ? "E" : "") + " ");
			}
		};
		app.getSharedPreferences("com.dalnobex.pharis.moein3.Audio520602.PlaylistManager",
				Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
		setCurrentPlaylist(sample());
		handle(expand("list"));
		handle(Audio520602_PlaylistManager.createLoadIntent(app, "list"));
		// While expanding, all three queries are true. During the save that follows, only the
		// saving query is true, and during the load, only the loading query is. Finished states
		// set none of them.
		assertEquals("EXPANDING:LSE EXPANDED: SAVING:S SAVED: LOADING:L FRESH: ", seen.toString());
	}
}
