/*
 * Tests MessageWindow, a view added to MainPage's window manager, in its message and record
 * styles. show() sets the style, shows a fixed title, time and text, and returns the second view
 * the shadow window manager holds. windows() first advances the looper by 300 ms so that adds and
 * removes have settled, so a count of 1 means only the main page is left. The look button starts
 * Activity_MessageCenterDetail, whose map circle the first test checks.
 */
package com.ralvavia.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.*;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.*;
import com.custom.util.*;
import com.example.secondbracelet.activity.MainPage;
import com.renletor.kidproject.*;
import com.renletor.kidproject.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MessageWindowTest {
	/**
	 * Built for each test instance; MessageWindow adds its view to this activity's window manager.
	 */
	MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();

	/** The windows on screen, the main page's first. */
	List<View> windows() {
		// The looper is advanced so that pending adds and removes finish before the views are
		// counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
	}

	View show(MessageWindow w, int style) {
		w.setWindowStyle(style);
		w.showMessageWindow("定位提醒", "12:00", "小明到了学校");
		// Index 0 is the main page, so index 1 is the message window just shown.
		return windows().get(1);
	}

	void swipe(View v, int dx) {
		// Action codes 0, 2 and 1 are MotionEvent down, move and up: down at x=10, then move and
		// up at 10+dx.
		for (int act : new int[] { 0, 2, 1 }) // down, move, up
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, act == 0 ? 10 : 10 + dx, 10, 0));
	}

	@Test
	public void messageStyleLooksClosesAndSwipesAway() throws Exception {
		MessageWindow w = new MessageWindow(main);
		View v = show(w, MessageWindow.STYLE_MSG);
		// The look listener takes a latitude, a longitude, a radius of 300, a time and two texts;
		// the detail screen later draws a circle of that radius at that point.
		w.setLookClickListenner(22.5, 114.1, 300, 1700000000, "定位提醒", "小明到了学校");
		assertTrue(StandIn.describe(v).contains("定位提醒\n关闭\n12:00\n小明到了学校\n查看"));
		v.findViewById(R.id.tv_look).performClick();
		// A look click removes the window and starts the detail activity.
		assertEquals(1, windows().size());
		Intent look = shadowOf(main).getNextStartedActivity();

		show(new MessageWindow(main), MessageWindow.STYLE_MSG).findViewById(R.id.tv_close).performClick();
		assertEquals(1, windows().size());

		v = show(new MessageWindow(main), MessageWindow.STYLE_MSG);
		// The window is laid out 1000 wide: a 300 swipe leaves it in place, while a 700 swipe
		// dismisses it.
		v.findViewById(R.id.message_window).layout(0, 0, 1000, 200);
		swipe(v, 300);
		assertEquals(2, windows().size());
		swipe(v, 700);
		assertEquals(1, windows().size());

		// The detail screen is built from the intent the look click started.
		Activity_MessageCenterDetail d = Robolectric.buildActivity(Activity_MessageCenterDetail.class, look).setup().get();
		assertTrue(StandIn.describe(d.getWindow().getDecorView()).contains("小明到了学校"));
		Circle c = ((MapView) d.findViewById(R.id.detail_map)).getMap().getCircles().get(0);
		assertEquals(new LatLng(22.5, 114.1), c.getCenter());
		assertEquals(300, c.getRadius(), 0);
	}

	@Test
	public void closingTwiceAndLookingAfterACloseBroadcast() {
		MessageWindow w = new MessageWindow(main);
		View v = show(w, MessageWindow.STYLE_MSG);
		w.setLookClickListenner(22.5, 114.1, 300, 1700000000, "定位提醒", "小明到了学校");
		v.findViewById(R.id.tv_close).performClick();
		// After a close, the close-system-dialogs broadcast leaves only the main page; the same
		// window can then be shown again, and look still works.
		main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		assertEquals(1, windows().size());
		w.showMessageWindow("定位提醒", "12:00", "小明到了学校");
		assertEquals(2, windows().size());
		v.findViewById(R.id.tv_look).performClick();
		assertEquals(1, windows().size());
		assertNotNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void recordStylePlaysTheRecording() throws Exception {
		File f = new File(ConstantParams.recordPath + "r.wav");
		f.getParentFile().mkdirs();
		// A one-byte file at recordPath, plus 9 ms of registered media info, lets the player
		// prepare it.
		Files.write(f.toPath(), new byte[1]);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(9, 0));
		MessageWindow w = new MessageWindow(main);
		View player = show(w, MessageWindow.STYLE_RECORD).findViewById(R.id.iv_player);
		// The listener is given the file name; the first click plays it and the second stops it.
		w.setRecordListenner("r.wav", "7", null);
		player.performClick();
		assertTrue(AudioUtils.mediaplayer().isPlaying());
		player.performClick();
		assertFalse(AudioUtils.mediaplayer().isPlaying());
	}
}
