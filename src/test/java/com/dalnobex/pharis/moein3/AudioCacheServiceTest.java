/*
 * Exercises AudioCacheService and the IntentServices it starts under Robolectric. A local HTTP
 * server on a free port serves 20000 zero bytes as audio/mpeg, HTML for .html paths and 404 for
 * paths containing missing. Robolectric does not run started services, so run pulls the next one
 * of a given class and calls its onHandleIntent on the test thread. The receiver rec records every
 * local broadcast so tests can read the last one of each kind. AsyncTasks run inline, so the
 * service's background work finishes before the main looper is idled.
 */
package com.dalnobex.pharis.moein3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.*;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * These are the prefixes of the intent extras (X), the service's actions (A) and its
	 * broadcasts (B); they must equal the strings the service builds.
	 */
	static final String P = "com.dalnobex.pharis.moein3.", X = P + "extra.", A = P + "AudioCache.action.", B = P + "AudioCache.broadcast.";
	static final byte[] BODY = new byte[20000];
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> got = new ArrayList<>();
	final BroadcastReceiver rec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			got.add(i);
			// The notification is read when its progress broadcast arrives, so the test sees it as
			// it stood at that step.
			if (i.getAction().endsWith("PROGRESS"))
				progress = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
		}
	};
	Notification progress;
	HttpServer server;
	ServiceController<AudioCacheService> controller;
	AudioCacheService s;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes any free port; url reads back the one chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			// Paths ending in .html are labelled text/html, which the downloader refuses; every
			// other path is labelled audio/mpeg.
			ex.getResponseHeaders().add("Content-Type", p.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			boolean found = !p.contains("missing");
			// For HttpServer a length of -1 means the 404 has no body.
			ex.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
			if (found) ex.getResponseBody().write(BODY);
			ex.close();
		});
		server.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The service is only created, with no start command, so each test drives it through its
		// own calls.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		s = controller.get();
		IntentFilter f = new IntentFilter();
		for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE", "SAVED", "LOADED"})
			f.addAction(B + a);
		f.addAction(P + "FileDownloader.broadcast.PROGRESS");
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(rec, f);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(rec);
		controller.destroy();
		server.stop(0);
	}

	String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// runs the next started service of class c on the test thread, then delivers its broadcasts
	Intent run(Class<?> c) throws Exception {
		Intent i;
		// Started services of other classes are skipped until one of class c is found. Its intent
		// is returned so tests can read extras the service added, such as TO_PATH.
		do i = shadowOf(app).getNextStartedService(); while (!i.getComponent().getClassName().equals(c.getName()));
		// The service is built with that intent, and the protected onHandleIntent is called
		// through reflection instead of on IntentService's worker thread.
		Object service = Robolectric.buildService(c.asSubclass(android.app.Service.class), i).create().get();
		Method m = c.getDeclaredMethod("onHandleIntent", Intent.class);
		m.setAccessible(true);
		m.invoke(service, i);
		// Two passes, so broadcasts and tasks posted during the first pass are handled too.
		idle();
		idle();
		return i;
	}

	Intent last(String action) {
		Intent found = null;
		// The latest match is kept, and null is returned if none arrived.
		for (Intent i : got) if (i.getAction().equals(B + action)) found = i;
		return found;
	}

	void start(String action, String extra, String value) {
		// Every command uses startId 1.
		s.onStartCommand(new Intent(A + action).putExtra(X + extra, value), 0, 1);
		idle();
	}

	static AudioCacheMap read(InputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		DataInputStream d = new DataInputStream(in);
		while (map.readItem(d));
		d.close();
		return map;
	}

	@Test
	public void downloadFetchesFileReportsEachStepAndAutoplays() throws Exception {
		String u = url("song.mp3");
		PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		s.onStartCommand(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", u).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", pi), 0, 1);
		// The item is queued as soon as the command arrives, before any download runs.
		assertEquals(CacheItem.Status.QUEUED, s.getItem(u).status);
		String path = run(FileDownloader.class).getStringExtra(X + "TO_PATH");
		// The file is named after the URL's last segment, inside the cache folder.
		assertEquals(new File(s.cacheMap.getDirectory(), "song.mp3").getPath(), path);
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
		assertTrue(s.isCached(u));
		List<String> statuses = new ArrayList<>();
		for (Intent i : got) if (i.getAction().endsWith("STATUS_CHANGE")) statuses.add(i.getStringExtra(X + "STATUS"));
		// Each status change is broadcast, in order.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses.toString());
		assertEquals(path, last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
		// The last progress shown reaches the full 20000 bytes.
		assertEquals(BODY.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		// With AUTOPLAY the given PendingIntent is sent once the file is in, which shows up here
		// as the play broadcast.
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void refusedDownloadsEndInErrorWithoutFile() throws Exception {
		// A 404 and an HTML page each end in ERROR with the message shown, and no file remains at
		// the target path.
		String[][] cases = {{"missing.mp3", "HTTP 404"}, {"page.html", "unacceptable content type text/html"}};
		for (String[] c : cases) {
			String u = url(c[0]);
			assertTrue(s.downloadFile(u));
			String path = run(FileDownloader.class).getStringExtra(X + "TO_PATH");
			assertEquals(CacheItem.Status.ERROR, s.getItem(u).status);
			assertEquals(c[1], last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
			assertFalse(new File(path).exists());
		}
	}

	@Test
	public void foregroundEndsOnceNoDownloadIsUnderWay() throws Exception {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, downloadFile returns false and starts nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(s.downloadFile(url("c.mp3")));
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(cm).setActiveNetworkInfo(network);

		assertTrue(s.downloadFile(url("a.mp3")));
		assertTrue(s.downloadFile(url("b.mp3")));
		run(FileDownloader.class);
		// When the first download ends the service stays in the foreground because the second is
		// still queued; the second's end stops it.
		assertFalse(shadowOf(s).isForegroundStopped());
		run(FileDownloader.class);
		assertTrue(shadowOf(s).isForegroundStopped());

		// A file already cached is answered at once with ALREADY_IN_CACHE; no downloader starts
		// and the foreground is not resumed.
		assertTrue(s.downloadFile(url("a.mp3")));
		idle();
		assertEquals(url("a.mp3"), last("ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void deleteRemovesFileOrReportsFailure() throws Exception {
		File dir = new File(s.cacheMap.getDirectory(), "d");
		File file = new File(dir, "x.mp3");
		dir.mkdirs();
		file.createNewFile();
		s.setDownloaded("x", true);
		s.cacheMap.setPath("x", file.getPath());
		// Deleting removes the file, broadcasts its path, clears the cached flag and resets the
		// status to READY.
		start("DELETE", "FROM_URI", "x");
		assertFalse(file.exists());
		assertEquals(file.getPath(), last("DELETED").getStringExtra(X + "TO_PATH"));
		assertFalse(s.isCached("x"));
		assertEquals(CacheItem.Status.READY, s.getItem("x").status);

		file.createNewFile(); // a folder that is not empty cannot be deleted
		s.setDownloaded("y", true);
		s.cacheMap.setPath("y", dir.getPath());
		start("DELETE", "FROM_URI", "y");
		assertTrue(dir.exists());
		// A failed delete is reported as an ERROR broadcast whose message begins Unable to delete,
		// and the folder stays.
		assertTrue(last("ERROR").getStringExtra(X + "ERROR_MESSAGE").startsWith("Unable to delete"));
	}

	@Test
	public void saveCacheWritesMapOnlyIfChanged() throws Exception {
		Intent save = new Intent(A + "SAVE_CACHE").putExtra(X + "FILENAME", "save3").putExtra(X + "ONLY_IF_CHANGED", true);
		s.onStartCommand(save, 0, 1);
		// With ONLY_IF_CHANGED and no change since the last save, no saver is started.
		assertNull(shadowOf(app).getNextStartedService());
		s.setStatus("u", CacheItem.Status.QUEUED);
		s.onStartCommand(save, 0, 1);
		// After a status change the saver runs and writes the map, which read parses back.
		run(AudioCacheSaver.class);
		assertEquals("save3", last("SAVED").getStringExtra(X + "FILENAME"));
		assertEquals(CacheItem.Status.QUEUED, read(app.openFileInput("save3")).getItem("u").status);
		// a change while the saver writes is left for the next save
		s.setStatus("u", CacheItem.Status.DOWNLOADING);
		s.onStartCommand(save, 0, 1);
		Intent i = shadowOf(app).getNextStartedService();
		// The saver is run by hand without idling the looper, so its result is still pending when
		// the next change is made.
		Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
		// SystemClock.sleep advances Robolectric's clock by one millisecond, so the next change
		// falls at a later time than the save.
		SystemClock.sleep(1);
		s.setStatus("u", CacheItem.Status.DOWNLOADED);
		idle();
		// That change came after the saver began, so this save still runs and writes DOWNLOADED;
		// the save after it finds nothing new and starts nothing.
		s.onStartCommand(save, 0, 1);
		run(AudioCacheSaver.class);
		assertEquals(CacheItem.Status.DOWNLOADED, read(app.openFileInput("save3")).getItem("u").status);
		s.onStartCommand(save, 0, 1);
		assertNull(shadowOf(app).getNextStartedService());
	}

	void writeCache(String filename, String uri, String path) throws IOException {
		// Writes a one-item map, with the URI downloaded at the given path, to the app's private
		// file in the format read parses.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath(uri, path);
		map.setDownloaded(uri, true);
		DataOutputStream out = new DataOutputStream(app.openFileOutput(filename, 0));
		map.write(out);
		out.close();
	}

	@Test
	public void loadReadsCacheFileOrReportsMissingFile() throws Exception {
		writeCache("load4", "u", "/p");
		// setCurrentFile starts an AudioCacheLoader for the file, which run then executes.
		s.setCurrentFile("load4", false);
		run(AudioCacheLoader.class);
		assertEquals("load4", last("LOADED").getStringExtra(X + "FILENAME"));
		assertTrue(s.isCached("u"));
		assertEquals("/p", s.getFilePath("u"));

		// A file that does not exist ends in an ERROR broadcast.
		start("LOAD_CACHE", "FILENAME", "none4");
		run(AudioCacheLoader.class);
		assertNotNull(last("ERROR"));
	}

	@Test
	public void mergeAndDeleteFoldsOtherFileIntoCurrentMap() throws Exception {
		s.setStatus("mine", CacheItem.Status.READY);
		s.setDownloaded("mine", true);
		writeCache("other5", "theirs", "/t");
		// MERGE_AND_DELETE folds the other file's items into the current map, keeping the current
		// ones. It then deletes the file, after which isNotFound reports it missing.
		Intent i = new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "other5").putExtra(X + "MERGE_AND_DELETE", true);
		app.startService(i);
		run(AudioCacheLoader.class);
		assertTrue(s.isCached("mine"));
		assertTrue(s.isCached("theirs"));
		assertFalse(app.getFileStreamPath("other5").exists());
		assertTrue(AudioCacheService.isNotFound(app, "other5"));
	}

	@Test
	public void downloadForOtherCacheFileIsRecordedThere() throws Exception {
		s.setCurrentFile("f6", false);
		String u = url("other.mp3");
		assertTrue(s.downloadFile(u));
		// The current file changes while the download is still pending. So when it finishes, the
		// URL is not added to the g6 map and no DOWNLOADED is sent yet.
		s.setCurrentFile("g6", false);
		String path = run(FileDownloader.class).getStringExtra(X + "TO_PATH");
		assertFalse(s.isKnown(u));
		assertNull(last("DOWNLOADED"));
		// AudioCacheUpdater writes the result into f6, the file that was current when the download
		// began, and only then broadcasts DOWNLOADED; with no download left the foreground ends.
		run(AudioCacheUpdater.class);
		assertEquals(u, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
		AudioCacheMap f6 = read(app.openFileInput("f6"));
		assertTrue(f6.isCached(u));
		assertEquals(path, f6.getPath(u));
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundApiAnswersQueries() {
		// The binder hands back the service itself, used here through the AudioCacheApi type.
		AudioCacheApi api = ((ServiceBinder<AudioCacheService>) s.onBind(new Intent())).getService();
		assertFalse(api.isKnown("q"));
		api.setStatus("q", CacheItem.Status.DOWNLOADING);
		api.setProgress("q", 40);
		api.setDownloaded("q", true);
		CacheItem item = api.getItem("q");
		assertEquals(CacheItem.Status.DOWNLOADING, item.status);
		// Status, progress and the downloaded flag are kept separately, so marking the item
		// downloaded leaves its DOWNLOADING status as it was.
		assertEquals(40, item.progress);
		assertTrue(api.isKnown("q") && api.isCached("q"));
		// An item with no path set reports an empty file path, and an unknown URI still yields an
		// item, with status READY.
		assertEquals("", api.getFilePath("q"));
		assertEquals(CacheItem.Status.READY, api.getItem("none").status);
	}
}
