/*
 * Checks AudioCacheMap on its own, with no service: how merging picks paths, how createPath makes
 * unique file names, and that replacing a path deletes the old file.
 */
package com.dalnobex.pharis.moein3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	@Test
	public void mergeAddsMissingItemsAndTakesOnlyTheirDownloadedOnes() {
		// Item x is only a path in mine but is downloaded in theirs, y is downloaded in both, and
		// z exists only in theirs.
		AudioCacheMap mine = new AudioCacheMap(null), theirs = new AudioCacheMap(null);
		mine.setPath("x", "/mx");
		theirs.setPath("x", "/tx");
		theirs.setDownloaded("x", true);
		mine.setPath("y", "/my");
		mine.setDownloaded("y", true);
		theirs.setPath("y", "/ty");
		theirs.setDownloaded("y", true);
		theirs.setPath("z", "/tz");
		mine.merge(theirs);
		// So x takes their path and becomes cached, y keeps mine, and z is added.
		assertTrue(mine.isCached("x"));
		assertEquals("/tx", mine.getPath("x"));
		assertEquals("/my", mine.getPath("y"));
		assertEquals("/tz", mine.getPath("z"));
	}

	@Test
	public void createPathNumbersNamesThatAreTaken() throws Exception {
		AudioCacheMap map = new AudioCacheMap(null);
		File dir = new File(map.getDirectory());
		dir.mkdirs();
		String u = "http://h/a/song.mp3?x=1";
		// The name is the URL's last path segment with the query dropped. A name already taken on
		// disk becomes song-1.mp3, and one already recorded in the map becomes song-2.mp3.
		assertEquals(new File(dir, "song.mp3").getPath(), map.createPath(u));
		new File(dir, "song.mp3").createNewFile();
		String path = map.createPath(u);
		assertEquals(new File(dir, "song-1.mp3").getPath(), path);
		map.setPath("other", path);
		assertEquals(new File(dir, "song-2.mp3").getPath(), map.createPath(u));
		assertEquals(new File(dir, "track").getPath(), map.createPath("http://h/track"));
	}

	@Test
	public void setPathDeletesReplacedFile() throws Exception {
		// AsyncTasks run inline, so the background deletion happens on the test thread; idling the
		// main looper then lets its result reach the callback.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		List<String> results = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap((u, p, r) -> results.add(u + " " + p + " " + r));
		File old = new File(map.getDirectory(), "old.mp3");
		old.getParentFile().mkdirs();
		old.createNewFile();
		map.setPath("u", old.getPath());
		map.setPath("u", "/new");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(old.exists());
		// The callback receives the URI, the replaced path and whether the deletion succeeded.
		assertEquals("[u " + old.getPath() + " true]", results.toString());
	}
}
