/*
 * Drives the Audio520602 activity end to end under Robolectric. A local HTTP server stands in for
 * the audio host, and AppStart launches the activity with a bound cache service and runs the
 * IntentServices it starts. Each test then checks the screen, the cache and the files left behind.
 * AspectRatioImageView is also measured directly, and PlaylistListener is fed hand-built
 * broadcasts. After each test the simulated process is ended, so every test begins with no cache
 * map in memory.
 */
package com.dalnobex.pharis.moein3;

import static android.media.MediaMetadataRetriever.*;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio520602Test {
	/**
	 * The host and port must match the server bound in serve. URL1, the first sample, is the path
	 * the long-press dialog is expected to show.
	 */
	static final String URL = "http://localhost:8080/sample";
	static final String URL1 = URL + "1.mp3";
	HttpServer server;

	/** Serves the samples from files, as the audio server would. */
	@Before
	public void serve() throws Exception {
		// Each sample file holds the text "audio n", so a cached copy can be compared byte for
		// byte; sample1.mp3 holds "audio 1".
		File dir = Files.createTempDirectory("samples").toFile();
		for (int n = 1; n <= 3; n++)
			Files.write(new File(dir, "sample" + n + ".mp3").toPath(), ("audio " + n).getBytes());
		// The server binds the fixed port 8080 on loopback, so URL reaches it; stop shuts it down
		// so the next test can bind the port again.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/", x -> {
			// The request path, such as /sample1.mp3, is looked up inside the temporary folder,
			// and its bytes are sent with status 200.
			byte[] b = Files.readAllBytes(new File(dir, x.getRequestURI().getPath()).toPath());
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
		AppStart.endProcess(); // no service of this test hears the next one's broadcasts
	}

	@Test
	public void launchListsItemsAndExpandsOnlyOnFirstStart() throws Exception {
		// Running the started services performs the first-start expansion, which fills the list
		// with the three sample titles and writes the playlist file.
		Audio520602 a = AppStart.launch();
		AppStart.runServices();
		assertTrue(AppStart.screen(a).endsWith("- Sample one\n  - Sample two\n  - Sample three\n"));
		assertTrue(a.getFileStreamPath(Audio520602.PLAYLIST_FILE).exists());
		// With the playlist file already present, the second launch starts no expansion, so the
		// started-service count stays at one.
		AppStart.launch();
		assertEquals(1, shadowOf(a.getApplication()).getAllStartedServices().size()); // the binding only
	}

	@Test
	public void tapShowsTrackAndCachesItOrRecordsLoadError() throws Exception {
		Audio520602 a = AppStart.launch();
		// With the started services dropped, the expansion never runs, so a tap finds no loaded
		// playlist and the screen shows the load error naming PLAYLIST_FILE.
		shadowOf(a.getApplication()).clearStartedServices(); // no expansion: nothing to load
		AppStart.click(a, 0, false);
		AppStart.runServices();
		assertTrue(AppStart.screen(a).contains("Unable to load the playlist " + Audio520602.PLAYLIST_FILE));
		AppStart.launch(); // expands and saves
		AppStart.runServices();
		// Once the playlist has been expanded, a tap shows the track's title and description and
		// downloads the file into the cache; its content must be the served "audio 1".
		AppStart.click(a, 0, false);
		AppStart.runServices();
		assertEquals("Sample one", ((TextView) a.findViewById(R.id.track_title)).getText().toString());
		assertEquals("First sample track", ((TextView) a.findViewById(R.id.track_extra)).getText().toString());
		assertTrue(a.cache.isCached(URL1));
		String path = a.cache.getFilePath(URL1);
		assertEquals("audio 1", new String(Files.readAllBytes(new File(path).toPath())));
		// After endProcess the in-memory map is gone, so the new activity can only know URL1
		// through the cache file saved earlier, and it must report the same path.
		AppStart.endProcess();
		Audio520602 b = AppStart.launch(); // a new process reads the saved cache
		AppStart.runServices();
		assertTrue(b.cache.isCached(URL1));
		assertEquals(path, b.cache.getFilePath(URL1));
	}

	@Test
	public void longPressShowsTagsOrBlanksOrError() throws Exception {
		Audio520602 a = AppStart.launch();
		AppStart.runServices();
		AppStart.click(a, 0, false);
		AppStart.runServices();
		// The tap caches sample 1, which gives a real path to attach fake tags to.
		String path = a.cache.getFilePath(URL1);
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_TITLE, "T");
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "A");
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "B");
		AppStart.click(a, 0, true);
		// The long-press shows a progress dialog and then the tag dialog, so the progress dialog
		// is second from last among those shown.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertTrue(shown.get(shown.size() - 2) instanceof ProgressDialog);
		assertEquals("Sample one\nTitle: T\nArtist: A\nAlbum: B\nExtra: \nPath: " + URL1, dialog());
		// The second item has no tags registered, so every tag line is empty.
		AppStart.click(a, 1, true);
		assertEquals("Sample two\nTitle: \nArtist: \nAlbum: \nExtra: \nPath: " + URL + "2.mp3", dialog());
		// Making the retriever throw for that path turns the long-press into an error toast
		// instead of a dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
		AppStart.click(a, 0, true);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	/** The 160x90 cover fits the width, then (once the root is measured) 0.4 of its height. */
	@Test
	public void coverFitsWidthThenShareOfScreenHeight() {
		Audio520602 a = AppStart.launch();
		View cover = a.findViewById(R.id.cover);
		// At launch the cover fills the 320 width, and 320 × 90 / 160 gives 180 high; the root is
		// 414 high at this point.
		assertEquals("320x180 of 414", cover.getWidth() + "x" + cover.getHeight() + " of " + a.findViewById(R.id.root).getHeight());
		// A second layout caps the height at 0.4 × 414 = 165.6, and 165.6 × 160 / 90 = 294.4, so
		// the cover becomes 294x166.
		cover.requestLayout();
		AppStart.idle();
		assertEquals("294x166", cover.getWidth() + "x" + cover.getHeight());
	}

	@Test
	public void playlistListenerReportsTrackOrErrorCodeOnce() {
		List<String> got = new ArrayList<>();
		PlaylistListener.Callback callback = new PlaylistListener.Callback() {
			public void onTrackLoaded(Track track) {
				got.add(track.title);
			}

			public void onError(String file, int status) {
				got.add(file + status);
			}
		};
		Playlist p = new Playlist("id", "n");
		p.tracks.add(new Track("u2", "other", "", ""));
		p.tracks.add(new Track("u", "mine", "", ""));
		Audio520602_PlaylistManager.setCurrentPlaylist(p);
		String E = "com.dalnobex.pharis.moein3.PlaylistManager.extra.";
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
		// Each entry is an action, a colon and a status. The two playlist actions carry no status,
		// because the listener then looks up the track instead.
		for (String c : ("PLAYLIST_LOADED: PLAYLIST_EXPANDED: PLAYLIST_NOT_LOADED:NOT_FOUND ERROR:CANCELLED_LOADING"
				+ " ERROR:ERROR_EXPANDING ERROR:CANCELLED_EXPANDING ERROR:ERROR_SAVING").split(" ")) {
			// A new listener is registered for each case, because each one unregisters after its
			// first report.
			lbm.registerReceiver(new PlaylistListener(callback, "u"), PlaylistListener.createFilter());
			Intent i = new Intent(Audio520602_PlaylistManager.getActionPrefix() + "broadcast." + c.split(":")[0])
					.addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(E + "STATUS", c.substring(c.indexOf(':') + 1)).putExtra(E + "FILENAME", "f");
			lbm.sendBroadcastSync(i);
			lbm.sendBroadcastSync(i); // reported once: the listener is gone
		}
		// Both playlist cases find track u, titled mine, after skipping u2. NOT_FOUND and
		// CANCELLED_LOADING give -1, both expansion statuses give -2 and ERROR_SAVING gives -3.
		// Each case appears only once because its second send finds no receiver.
		assertEquals("[mine, mine, f-1, f-1, f-2, f-2, f-3]", got.toString());
	}

	@Test
	public void coverViewSizesByDriveAndCapsByRelativeView() {
		// Driven by width, a width of 320 gives 320 × 90 / 160 = 180 high, however much height is
		// offered.
		assertEquals("320x180", measure(view("width", null), 320, 1000));
		// Driven by height, a height of 45 gives 45 × 160 / 90 = 80 wide; driving by both picks
		// the size that fits both limits, which here is the same 80x45.
		assertEquals("80x45", measure(view("height", null), 1000, 45));
		assertEquals("80x45", measure(view("width|height", null), 1000, 45));
		FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
		root.setId(R.id.root);
		View v = view("width|height", "0.5");
		root.addView(v);
		// Against a fixed 320x200 root, the 0.5 ratio caps the height at 100, and 100 × 160 / 90 ≈
		// 177.8 becomes 178.
		root.setLayoutParams(new LayoutParams(320, 200)); // a fixed size caps at 0.5 of it
		assertEquals("178x100", measure(v, 320, 1000));
		root.setLayoutParams(new LayoutParams(-1, -1)); // else 0.5 of its measured size
		// Once the root is measured at 300 high, the cap is 150, and 150 × 160 / 90 ≈ 266.7
		// becomes 267.
		root.measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(300, EXACTLY));
		assertEquals("267x150", measure(v, 320, 1000));
	}

	static AspectRatioImageView view(String driveBy, String heightRatio) {
		// A ratio always comes with relativeTo pointing at the root id, so a view given a ratio
		// must sit under a view with that id.
		AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.driveBy, driveBy);
		if (heightRatio != null)
			b.addAttribute(R.attr.heightRatio, heightRatio).addAttribute(R.attr.relativeTo, "@id/root");
		AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), b.build());
		v.setImageResource(R.drawable.cover);
		return v;
	}

	static String measure(View v, int w, int h) {
		// Both specs are exact, so the view alone decides how much of the offered size it uses.
		v.measure(makeMeasureSpec(w, EXACTLY), makeMeasureSpec(h, EXACTLY));
		return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
	}

	static String dialog() {
		// The latest dialog is cast to AlertDialog, so this must be called only while an
		// AlertDialog is the newest shown.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		return shadowOf(d).getTitle() + "\n" + shadowOf(d).getMessage();
	}
}
