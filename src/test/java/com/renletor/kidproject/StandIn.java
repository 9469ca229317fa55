package com.renletor.kidproject;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.FilePreferenceStoreUtil;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.server.ApiServer;

/**
 * Test support: the API stand-in, started once per test JVM on the port the build reserved (the
 * app reads it from the system property kidproject.api), and the waits for the app's background
 * work, whose results arrive on the main looper.
 */
public final class StandIn {
	private static ApiServer api;

	/** The stand-in, back at its seed's state. */
	public static synchronized ApiServer api() throws Exception {
		if (api == null) {
			api = new ApiServer(URI.create(System.getProperty("kidproject.api")).getPort(),
					Path.of("stubs/server/seed.txt"));
			api.start();
		} else {
			api.reset();
		}
		return api;
	}

	/** Signs in as a seeded account ("zbx_" + phone). */
	public static void signIn(Context context, String phone, String password) {
		FilePreferenceStoreUtil.getInstance(context).storeAccount("zbx_" + phone, password);
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Runs the main looper until the app's pool and the main looper have nothing left to do. */
	public static void settle() throws Exception {
		Field f = EventHandlingPoolUtils.class.getDeclaredField("pool");
		f.setAccessible(true);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) f.get(EventHandlingPoolUtils.newInstance());
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
				&& shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** The texts a screen shows, one line each, as a user reads them top to bottom. */
	public static String describe(View view) {
		StringBuilder sb = new StringBuilder();
		describe(view, sb);
		return sb.toString();
	}

	private static void describe(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), sb);
	}
}
