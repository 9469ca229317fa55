/*
 * Exercises the chat screen: texts and an emoji sent to a watch, sends that fail, a recording
 * entry that appears on return, and the per-watch token store. open() signs in, selects the device
 * and clicks the main page's chat button, then builds the chat from the intent MainPage started,
 * so its extras are the ones the app sets. timeline() idles the main looper before describing the
 * list and turns line breaks into spaces. Each entry therefore reads as its text followed by its
 * status.
 */
package com.example.secondbracelet.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.*;

import com.belratro.db.TimeLineDBManager;
import com.custom.util.*;
import com.example.push.DemoApplication;
import com.renletor.kidproject.*;

import java.nio.file.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class InteractiveBabyActivityTest {
	final Context ctx = RuntimeEnvironment.getApplication();
	ApiServer api;

	/** Signs in and opens the chat from the main page. */
	ActivityController<InteractiveBabyActivity> open(String phone, String pwd, String id) throws Exception {
		StandIn.signIn(ctx, phone, pwd);
		DemoApplication.deviceId = id;
		Activity main = Robolectric.buildActivity(MainPage.class).setup().get();
		main.findViewById(R.id.btn_main_chat).performClick();
		return Robolectric.buildActivity(InteractiveBabyActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
	}

	static String timeline(Activity a) {
		// Runs posted UI updates so that the list reflects the latest state before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return StandIn.describe(a.findViewById(R.id.lv_timeline)).replace('\n', ' ');
	}

	/** Types and sends; waits until it is no longer sending. */
	static String send(Activity a, String text) throws Exception {
		((EditText) a.findViewById(R.id.et_msg)).append(text);
		a.findViewById(R.id.btn_send).performClick();
		// Polls until no entry shows "sending…" (发送中...); at that point each entry has settled as
		// sent or failed.
		StandIn.waitFor(() -> !timeline(a).contains("发送中..."));
		return timeline(a);
	}

	@Test
	public void textsAndAnEmojiReachTheWatchAndStayInTheTimeline() throws Exception {
		api = StandIn.api();
		Activity a = open("13800000001", "111111", "b1000001").get();
		assertEquals("早点回家 已发送 ", send(a, "早点回家"));
		a.findViewById(R.id.btn_emoji).performClick();
		GridView g = a.findViewById(R.id.gridView1);
		assertTrue(g.isShown());
		// Picking grid item 2 adds an emoji, which shows as a ♥ prefix on the next text.
		g.performItemClick(g.getAdapter().getView(2, null, g), 2, 2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("早点回家 已发送 ♥爱你 已发送 ", send(a, "爱你"));
		// The watch receives both texts in order, with the emoji sent as its character.
		assertTrue(api.watchJson("b1000001").contains("\"texts\":[\"早点回家\",\"♥爱你\"]"));
		a.finish();
		// A fresh instance reads the same entries back, so the timeline persists beyond the
		// activity.
		assertEquals("早点回家 已发送 ♥爱你 已发送 ", timeline(open("13800000001", "111111", "b1000001").get()));
	}

	@Test
	public void aTextThatDoesNotReachTheServerStaysFailed() throws Exception {
		api = StandIn.api();
		assertEquals("你好 发送失败 ", send(open("13800000001", "111111", "b1000006").get(), "你好")); // not its guardian
		Activity a = open("13800000001", "111111", "b1000001").get();
		// Restarted in finally so that a failed assertion cannot leave the server down for the
		// sends that follow.
		api.stop();
		try {
			assertEquals("在吗 发送失败 ", send(a, "在吗"));
		} finally {
			api.start();
		}
		// A resend adds a new entry; the failed one keeps its status.
		assertEquals("在吗 发送失败 在吗 已发送 ", send(a, "在吗"));
		a.finish();
		assertEquals("在吗 发送失败 在吗 已发送 ", timeline(open("13800000001", "111111", "b1000001").get()));
	}

	@Test
	public void aRecordingTheMapSavedShowsOnReturnAndPlays() throws Exception {
		api = StandIn.api();
		ActivityController<InteractiveBabyActivity> c = open("13800000001", "111111", "b1000001");
		// Leaves the chat as if another screen were in front while the recording is saved.
		c.pause().stop();
		// the map screen's way, with the recording downloaded
		Files.createDirectories(Path.of(ConstantParams.recordPath));
		Files.write(Path.of(ConstantParams.recordPath + "r1.amr"), new byte[10]);
		// Registering a 1000 ms duration with no preparation delay lets the shadow MediaPlayer
		// play this file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ConstantParams.recordPath + "r1.amr"),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		TimeLineBean bean = new TimeLineBean();
		bean.setCmd("record");
		bean.setText(TimeLineServerTask.getTextMsg("record"));
		bean.setFn("r1.amr");
		bean.setToken("555");
		TimeLineDBManager.getInstance(ctx).insert("b1000001", bean);
		// The saved token and the needReFresh flag make the chat reload its timeline when it comes
		// back to the front.
		InteractiveBabyActivity.savePushTk(ctx, "b1000001", "555");
		InteractiveBabyActivity.needReFresh = true;
		Activity a = c.restart().start().resume().get();
		// The entry first reads as unplayed. Tapping it starts the player, and a reopened chat
		// shows it as played, so that state is stored.
		assertEquals("远程监听录音 未播放，点击收听 ", timeline(a));
		shadowOf((ListView) a.findViewById(R.id.lv_timeline)).performItemClick(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(AudioUtils.mediaplayer()).getState());
		a.finish();
		assertEquals("远程监听录音 已播放，点击重听 ", timeline(open("13800000001", "111111", "b1000001").get()));
	}

	@Test
	public void aTokenSavedIsKnownForItsWatchOnly() {
		// A second token for the same watch does not replace the first; a lookup matches only the
		// same watch and the same token.
		InteractiveBabyActivity.savePushTk(ctx, "b1000001", "101");
		InteractiveBabyActivity.savePushTk(ctx, "b1000001", "102");
		assertTrue(InteractiveBabyActivity.isExistTk(ctx, "b1000001", "101"));
		assertTrue(InteractiveBabyActivity.isExistTk(ctx, "b1000001", "102"));
		assertFalse(InteractiveBabyActivity.isExistTk(ctx, "b1000002", "101"));
		assertFalse(InteractiveBabyActivity.isExistTk(ctx, "b1000001", "103"));
	}
}
