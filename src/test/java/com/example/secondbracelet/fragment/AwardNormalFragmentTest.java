/*
 * Tests the award page for watches updated over the network, and holds the static helpers that
 * AwardAnHuiTelFragmentTest imports. open() signs in, sets DemoApplication.deviceId and builds
 * AwardActivity. tap(), target() and press() drive the add-heart button and the
 * AlertDialog_Message it raises. idle() waits until the ProgressDialog is gone. page() and held()
 * read back the screen text and the server's saved award. The static api field is shared state, so
 * each test must assign a fresh StandIn.api() before held() reads it.
 */
package com.example.secondbracelet.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.net.*;
import android.os.Looper;
import android.widget.*;

import com.custom.util.HttpUtils;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.push.DemoApplication;
import com.example.secondbracelet.activity.AwardActivity;
import com.ralvavia.view.BalloonView;
import com.renletor.kidproject.*;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AwardNormalFragmentTest {
	/**
	 * Static so the helpers and the other test class share it; it holds whatever the last test
	 * assigned.
	 */
	static ApiServer api;
	final Context ctx = RuntimeEnvironment.getApplication();

	/** Signs in and opens the watch's award page, as the More tab does; waits for its load. */
	static AwardActivity open(String phone, String pwd, String id) throws Exception {
		StandIn.signIn(RuntimeEnvironment.getApplication(), phone, pwd);
		DemoApplication.deviceId = id;
		AwardActivity a = Robolectric.buildActivity(AwardActivity.class).setup().get();
		idle();
		return a;
	}

	static void idle() throws Exception {
		// Done when the newest dialog is not a ProgressDialog, or has closed; it returns at once
		// when no progress dialog was raised.
		StandIn.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				|| !ShadowDialog.getLatestDialog().isShowing());
	}

	static AlertDialog_Message dialog() {
		// The cast fails unless the newest dialog is an AlertDialog_Message, so callers use this
		// only while such a prompt is up.
		return (AlertDialog_Message) ShadowDialog.getLatestDialog();
	}

	static TextView in(int id) {
		return dialog().findViewById(id);
	}

	static Object frag(AwardActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
	}

	static String page(Activity a) {
		// Newlines become spaces, giving one line such as "达成目标：2颗爱心 看电影 0 颗爱心 0% ..." that tests
		// can compare.
		return StandIn.describe(a.findViewById(R.id.layout_fragment)).replace('\n', ' ');
	}

	static void tap(Activity a) {
		a.findViewById(R.id.addheart).performClick();
	}

	static void press(int button) {
		in(button).performClick();
	}

	static void target(Activity a, String hearts, String award) throws Exception {
		// On a page with no target, the tap opens the target dialog, whose two fields take the
		// heart count and the award before confirm saves them.
		tap(a);
		in(R.id.dialog_edit_one).setText(hearts);
		in(R.id.dialog_edit_two).setText(award);
		press(R.id.dialog_positive);
		idle();
	}

	/** The stand-in's [total, count, award]. */
	static String held(String id) {
		String w = api.watchJson(id);
		// The watch JSON ends with the award array; 8 is the length of "award": including its
		// quotes, and dropping the last character removes the closing brace, so
		// ..."award":[2.0,0.0,"x"]} gives [2.0,0.0,"x"].
		return w.substring(w.indexOf("\"award\":") + 8, w.length() - 1);
	}

	@Test
	public void aTargetIsSetHeartsReachItAndResetClearsIt() throws Exception {
		api = StandIn.api();
		AwardActivity a = open("13800000001", "111111", "b1000001");
		target(a, "2", "看电影");
		assertEquals("[2.0,0.0,\"看电影\"]", held("b1000001"));
		assertEquals("达成目标：2颗爱心 看电影 0 颗爱心 0% 目标未完成 记得奖励宝贝哦 奖励爱心 ", page(a));
		BalloonView balloons = a.findViewById(R.id.balloon_view);
		// After 5 s without a tap the balloons are still; 40 ms after a tap they are moving.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(balloons.isMove());
		tap(a);
		idle();
		assertEquals("[2.0,1.0,\"看电影\"]", held("b1000001"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		assertTrue(balloons.isMove());
		tap(a);
		idle();
		assertEquals("[2.0,2.0,\"看电影\"]", held("b1000001"));
		assertEquals("达成目标：2颗爱心 看电影 2 颗爱心 100% 目标已完成 奖励宝贝吧 实现愿望 ", page(a));
		tap(a);
		assertEquals("宝贝已经完成目标，快去兑现奖励吧！", in(R.id.dialog_message).getText().toString());
		// On a completed target the tap raises the redeem prompt instead of adding a heart, and
		// its negative button resets the total, the count and the award.
		press(R.id.dialog_negative); // reset
		idle();
		assertEquals("[0.0,0.0,\"\"]", held("b1000001"));
		assertTrue(page(a).startsWith("0 颗爱心 0% 设定一个目标吧"));
	}

	@Test
	public void aRecreatedActivityKeepsItsOnePage() throws Exception {
		api = StandIn.api();
		StandIn.signIn(ctx, "13800000001", "111111");
		DemoApplication.deviceId = "b1000001";
		// Recreating the activity still leaves a single fragment, and a target set afterwards
		// saves normally.
		AwardActivity a = Robolectric.buildActivity(AwardActivity.class).setup().recreate().get();
		idle();
		assertEquals(1, a.getSupportFragmentManager().getFragments().size());
		target(a, "2", "看电影");
		assertEquals("[2.0,0.0,\"看电影\"]", held("b1000001"));
	}

	@Test
	public void eachStateAndItsPercentageAsLoadedOnEachPage() throws Exception {
		// 2 of 3 shows 67% (66.7, rounded). A total with an empty award, or hearts with a zero
		// total, both load as the no-target state.
		String[][] cases = { { "3", "2", "看电影", "达成目标：3颗爱心 看电影 2 颗爱心 67% 目标未完成" },
				{ "3", "0", "", "0 颗爱心 0% 设定一个目标吧" }, // a total without award
				{ "0", "2", "看电影", "0 颗爱心 0% 设定一个目标吧" } }; // hearts without a total
		for (String id : new String[] { "b1000001", "a0000003" })
			for (String[] c : cases) {
				api = StandIn.api();
				StandIn.signIn(ctx, "13800000001", "111111");
				HttpUtils.newInstance(ctx).setAwardInfo(id, Float.parseFloat(c[0]), Float.parseFloat(c[1]), c[2]);
				AwardActivity a = open("13800000001", "111111", id);
				assertTrue(page(a), page(a).startsWith(c[3]));
				// Ids beginning with a0 get the text-message page; the others get the normal page.
				assertEquals(id.startsWith("a0"), frag(a) instanceof AwardAnHuiTelFragment);
			}
	}

	@Test
	public void noNetworkOffersRetryOnEachPage() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo on = cm.getActiveNetworkInfo();
		for (String id : new String[] { "b1000001", "a0000003" }) {
			api = StandIn.api();
			// With no active network, opening shows the no-network prompt. Retry brings the prompt
			// back while there is still no network, and its negative button finishes the activity.
			shadowOf(cm).setActiveNetworkInfo(null);
			AwardActivity a = open("13800000001", "111111", id);
			assertEquals("网络未连接，请检查网络设置", in(R.id.dialog_message).getText().toString());
			press(R.id.dialog_positive); // retry, still none: asked again
			press(R.id.dialog_negative);
			assertTrue(a.isFinishing());
			a = open("13800000001", "111111", id);
			// Once the network is restored, retry loads the award, and the last logged request is
			// the GET for the signed-in account.
			shadowOf(cm).setActiveNetworkInfo(on);
			press(R.id.dialog_positive);
			idle();
			assertTrue(api.log().get(api.log().size() - 1).startsWith("GET /award zbx_13800000001 -> 200"));
		}
	}

	@Test
	public void theTargetNeedsHeartsAndTwoCharactersAndTheDialogKeepsWhatWasTyped() throws Exception {
		api = StandIn.api();
		AwardActivity a = open("13800000001", "111111", "b1000001");
		int n = api.log().size();
		// An empty heart count, a zero count and a one-character award are all refused without a
		// request.
		target(a, "", "看电影");
		target(a, "0", "看电影");
		target(a, "5", "书");
		assertEquals(n, api.log().size());
		tap(a);
		// The dialog reopens holding the last refused input.
		assertEquals("5 书", in(R.id.dialog_edit_one).getText() + " " + in(R.id.dialog_edit_two).getText());
		press(R.id.dialog_negative);
		target(a, "5", "看书");
		assertEquals("[5.0,0.0,\"看书\"]", held("b1000001"));
	}

	@Test
	public void aFailedSaveGoesBackToWhatTheStandInHolds() throws Exception {
		api = StandIn.api();
		AwardActivity a = open("13800000001", "111111", "b1000001");
		// With sign-in refused, the save fails with the upload-failure toast and the page keeps
		// its empty state.
		StandIn.signIn(ctx, "13800000001", "wrong");
		target(a, "2", "看电影");
		assertEquals("数据上传失败", ShadowToast.getTextOfLatestToast());
		assertTrue(page(a).startsWith("0 颗爱心 0% 设定一个目标吧"));
		StandIn.signIn(ctx, "13800000001", "111111");
		target(a, "2", "看电影");
		// A tap whose save fails leaves the server count at 0, and the page falls back to 0.
		StandIn.signIn(ctx, "13800000001", "wrong");
		tap(a);
		idle();
		assertEquals("[2.0,0.0,\"看电影\"]", held("b1000001"));
		assertTrue(page(a).contains(" 0 颗爱心 0% "));
		// An account that does not guard this watch gets the fetch-failure toast.
		open("13800000003", "333333", "b1000001"); // not its guardian
		assertEquals("数据获取失败", ShadowToast.getTextOfLatestToast());
	}
}
