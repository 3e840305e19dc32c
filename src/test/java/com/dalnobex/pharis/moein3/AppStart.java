package com.dalnobex.pharis.moein3;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (start.sh serves the samples): launches Audio520602, plays the host's part (binds
 * AudioCacheService, runs the services the app starts), taps and long-presses the first item and
 * prints the screen. The tests reuse its steps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/**
	 * Holds every service built by launch so endProcess can destroy them all, and it is static so
	 * it lasts across tests.
	 */
	static final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

	@Test
	public void start() throws Exception {
		Audio520602 a = launch();
		runServices();
		System.out.println("== launched\n" + screen(a));
		click(a, 0, false);
		runServices();
		System.out.println("== tap\n" + screen(a));
		click(a, 0, true);
		System.out.println("== long-press\n" + screen(a));
	}

	/** Binds a live AudioCacheService for the activity, then launches it. */
	static Audio520602 launch() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
		services.add(service);
		// Robolectric does not create bound services itself: binding to this component returns
		// this binder, so the activity talks to the live service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), service.get().onBind(null));
		Audio520602 a = Robolectric.buildActivity(Audio520602.class).setup().get();
		// Delivers the connection callback and any posted broadcasts before the activity is
		// inspected.
		idle();
		return a;
	}

	/** Ends the process: its cache services, the services they started and the maps in memory go. */
	static void endProcess() {
		for (ServiceController<AudioCacheService> service : services)
			service.destroy();
		services.clear();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// Drops the static map for the cache file, so the next launch reads it from disk as a new
		// process would.
		AudioCacheService.registerCacheMap(Audio520602.AUDIO_CACHE_FILE, null);
	}

	/** Runs the IntentServices that the app started, in order. */
	static void runServices() throws Exception {
		Intent i;
		// Services started while another runs are queued as well, so this drains them in start
		// order. Started services that are not IntentServices are popped and skipped.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<?> c = Class.forName(i.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(c)) {
				IntentService s = Robolectric.buildService(c.asSubclass(IntentService.class), i).create().get();
				// onHandleIntent is protected, so reflection calls it synchronously on the test
				// thread instead of on a worker thread.
				Method m = c.getDeclaredMethod("onHandleIntent", Intent.class);
				m.setAccessible(true);
				m.invoke(s, i);
				idle();
			}
		}
	}

	/** Taps or long-presses item n; a long-press waits for the tags read off the main thread. */
	static void click(Audio520602 a, int n, boolean longPress) throws InterruptedException {
		ListView list = a.findViewById(R.id.list);
		if (!longPress)
			list.performItemClick(list.getChildAt(n), n, n);
		else {
			list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(n), n, n);
			// Polls up to 500 times at 10 ms each, about 5 s, while the progress dialog shows.
			// Idling the looper delivers the result of the background read.
			for (int t = 0; t < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
					&& ShadowDialog.getLatestDialog().isShowing(); t++) {
				Thread.sleep(10);
				idle();
			}
		}
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String screen(Audio520602 a) {
		StringBuilder s = new StringBuilder();
		View cover = a.findViewById(R.id.cover);
		s.append("[cover " + cover.getWidth() + "x" + cover.getHeight() + "]\n");
		ViewGroup panel = a.findViewById(R.id.track_panel);
		// isShown is false when the panel or one of its ancestors is hidden, and then no track
		// lines are printed.
		for (int i = 0; panel.isShown() && i < panel.getChildCount(); i++)
			s.append(((TextView) panel.getChildAt(i)).getText()).append('\n');
		ListView list = a.findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++)
			s.append("  - ").append(list.getItemAtPosition(i)).append('\n');
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof AlertDialog && d.isShowing())
			s.append("[dialog] ").append(shadowOf((AlertDialog) d).getTitle()).append('\n')
					.append(shadowOf((AlertDialog) d).getMessage()).append('\n');
		if (ShadowToast.getTextOfLatestToast() != null)
			s.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		return s.toString();
	}
}
