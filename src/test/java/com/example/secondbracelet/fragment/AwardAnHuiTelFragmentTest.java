/*
 * Tests the award page for watches whose heart count reaches the device by text message, driving
 * AwardActivity through helpers imported statically from AwardNormalFragmentTest. Outgoing texts
 * are watched through Robolectric's ShadowSmsManager. Each test assigns the shared static api,
 * opens the page, and taps or sets a target. It then confirms the prompt that comes after the tap
 * delay. text() presses confirm, captures the sent message and fires its sent PendingIntent with a
 * chosen result code, so the page takes its success or failure path. Results are checked through
 * the page text, the toasts and held(), which reads the server's saved [total, count, award].
 */
package com.example.secondbracelet.fragment;

import static com.example.secondbracelet.fragment.AwardNormalFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.SmsManager;

import com.belratro.runnable.GetProfileRunnable;
import com.custom.util.*;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.push.DemoApplication;
import com.example.secondbracelet.activity.AwardActivity;
import com.renletor.kidproject.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AwardAnHuiTelFragmentTest {
	final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * ShadowSmsManager of the default SmsManager; a null last-sent value here means no text went
	 * out since the last clear.
	 */
	final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

	/** Waits (3 s after the last tap) for the page to ask. */
	static void asked(String what) throws Exception {
		// Passes once an AlertDialog_Message is both the latest dialog and visible; the text check
		// that follows tells which prompt it is.
		StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog_Message
				&& ShadowDialog.getLatestDialog().isShowing());
		assertTrue(StandIn.describe(dialog().getWindow().getDecorView()).contains(what));
	}

	/** Confirms, waits for the text to the watch and has the phone report resultCode. */
	String text(int resultCode) throws Exception {
		// Cleared first, so the wait below can only be satisfied by the text that this press
		// triggers.
		sms.clearLastSentTextMessageParams();
		press(R.id.dialog_positive);
		StandIn.waitFor(() -> sms.getLastSentTextMessageParams() != null);
		ShadowSmsManager.TextSmsParams p = sms.getLastSentTextMessageParams();
		// Fires the sent PendingIntent with resultCode, as the radio would after sending:
		// RESULT_OK leads to the success toast, and the error codes lead to the failure prompt.
		p.getSentIntent().send(ctx, resultCode, null);
		idle();
		// Destination and body in one string, such as a number followed by "love:2".
		return p.getDestinationAddress() + " " + p.getText();
	}

	AwardActivity anhui() throws Exception {
		sms.clearLastSentTextMessageParams();
		// simCode is set directly, so the page texts this number without a lookup.
		DemoApplication.simCode = "13300000003";
		// An id beginning with a0 makes the activity show AwardAnHuiTelFragment.
		return open("13800000001", "111111", "a0000003");
	}

	@Test
	public void heartsGoToTheWatchByTextAfterThreeSecondsAndSoDoesTheReset() throws Exception {
		api = StandIn.api();
		AwardActivity a = anhui();
		target(a, "2", "看电影");
		// Setting a target saves total 2 and count 0 to the server at once, and sends no text.
		assertEquals("[2.0,0.0,\"看电影\"]", held("a0000003"));
		assertNull(sms.getLastSentTextMessageParams());
		tap(a);
		tap(a);
		// Both taps show on the page straight away as 2 of 2, 100%, while the text waits for the
		// prompt.
		assertTrue(page(a).contains(" 2 颗爱心 100% "));
		asked("将通过发送短信来更新设备的爱心数量");
		assertEquals("13300000003 love:2", text(Activity.RESULT_OK));
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		// The server count moves to 2 only after the sent intent reports RESULT_OK.
		assertEquals("[2.0,2.0,\"看电影\"]", held("a0000003"));
		tap(a);
		// On a completed target a tap asks to redeem. Its negative button leads to the reset
		// prompt, and confirming that texts love:0 and clears the saved target.
		asked("宝贝已经完成目标");
		press(R.id.dialog_negative);
		asked("将发送短信来重置设备的爱心数量");
		assertEquals("13300000003 love:0", text(Activity.RESULT_OK));
		assertEquals("[0.0,0.0,\"\"]", held("a0000003"));
		assertTrue(page(a).startsWith("0 颗爱心 0% 设定一个目标吧"));
	}

	@Test
	public void aWatchCommandedBySmsHasThisPageAndLeavingDropsPendingTaps() throws Exception {
		api = StandIn.api();
		StandIn.signIn(ctx, "13800000002", "222222");
		int[] got = { 0 };
		// The watch profile is fetched first so the activity can pick the SMS page and find the
		// watch's number while simCode is null; a result of 200 marks the fetch done.
		GetProfileRunnable r = new GetProfileRunnable(ctx, "b1000006");
		r.setOnGetProfileResult(s -> got[0] = s);
		EventHandlingPoolUtils.newInstance().execute(r);
		StandIn.waitFor(() -> got[0] == 200);
		DemoApplication.deviceId = "b1000006";
		DemoApplication.simCode = null; // looked up
		ActivityController<AwardActivity> c = Robolectric.buildActivity(AwardActivity.class).setup();
		idle();
		AwardActivity a = c.get();
		assertTrue(frag(a) instanceof AwardAnHuiTelFragment);
		target(a, "3", "看书");
		tap(a);
		c.pause().stop().restart().start().resume(); // away and back within the 3 s
		asked("将通过发送短信来更新设备的爱心数量");
		assertEquals("13900000006 love:1", text(Activity.RESULT_OK));
		// This tap is never confirmed: leaving through back and destroy sends nothing, and the
		// heart<id> preference keeps counted at 1, the last confirmed count.
		tap(a);
		a.findViewById(R.id.titlebar_back).performClick();
		c.pause().stop().destroy();
		assertEquals(1f, ctx.getSharedPreferences("heartb1000006", 0).getFloat("counted", -1), 0);
	}

	@Test
	public void aCancelledOrFailedTextGoesBackToTheCountLoaded() throws Exception {
		api = StandIn.api();
		StandIn.signIn(ctx, "13800000001", "111111");
		// Saved before opening, so the page loads 1 of 3 hearts, shown as 33% (1/3 = 33.3,
		// rounded).
		HttpUtils.newInstance(ctx).setAwardInfo("a0000003", 3, 1, "看电影"); // set on another phone
		AwardActivity a = anhui();
		int n = api.log().size();
		// A zero heart total, a one-character award and a null award are all refused, and none of
		// them makes a request, as the unchanged log size shows.
		a.AddAwardAndNum(0, "看书");
		a.AddAwardAndNum(2, "书");
		a.AddAwardAndNum(2, null);
		assertEquals(n, api.log().size());
		String one = " 1 颗爱心 33% ";
		assertTrue(page(a).contains(one));
		tap(a);
		asked("确定发送");
		press(R.id.dialog_negative);
		assertTrue(page(a).contains(one));
		tap(a);
		asked("确定发送");
		// Backing out of the prompt also returns the page to the loaded count; this is polled
		// because the revert is not checked right away.
		dialog().onBackPressed();
		StandIn.waitFor(() -> page(a).contains(one));
		tap(a);
		asked("确定发送");
		assertEquals("13300000003 love:2", text(SmsManager.RESULT_ERROR_GENERIC_FAILURE));
		// After a failed send the server already holds count 2, because the count is saved before
		// the text goes out.
		assertEquals("[3.0,2.0,\"看电影\"]", held("a0000003"));
		asked("信息发送失败！");
		// The failure prompt resends on confirm; this send fails too, and the negative button then
		// puts both the page and the server back to count 1.
		assertEquals("13300000003 love:2", text(SmsManager.RESULT_ERROR_NO_SERVICE)); // resend
		press(R.id.dialog_negative);
		idle();
		assertTrue(page(a).contains(one));
		assertEquals("[3.0,1.0,\"看电影\"]", held("a0000003"));
		// With sign-in refused, the save fails, the upload-failure toast shows and no text is
		// sent, so the text depends on a successful save.
		StandIn.signIn(ctx, "13800000001", "wrong"); // refused: no text
		sms.clearLastSentTextMessageParams();
		tap(a);
		asked("确定发送");
		press(R.id.dialog_positive);
		idle();
		assertEquals("数据上传失败", ShadowToast.getTextOfLatestToast());
		assertTrue(page(a).contains(one));
		assertNull(sms.getLastSentTextMessageParams());
		StandIn.signIn(ctx, "13800000001", "111111");
		// A new target starts its count at 0, so a tap given up afterwards returns to 0 rather
		// than to the earlier 1.
		a.AddAwardAndNum(2, "看书"); // a new target: its taps, given up, go back to 0
		idle();
		tap(a);
		asked("确定发送");
		press(R.id.dialog_negative);
		assertTrue(page(a).contains(" 0 颗爱心 0% "));
	}

	@Test
	public void aResetCancelledGoneBackOrFailedKeepsTheTarget() throws Exception {
		api = StandIn.api();
		StandIn.signIn(ctx, "13800000001", "111111");
		HttpUtils.newInstance(ctx).setAwardInfo("a0000003", 3, 3, "看电影");
		AwardActivity a = anhui();
		String before = page(a);
		assertTrue(before.contains(" 3 颗爱心 100% "));
		// Three ways out of the reset prompt (negative button, back, and confirm with a failing
		// save) each restore the page; no text is sent and the completed target is kept.
		for (int way = 0; way < 3; way++) {
			tap(a);
			asked("宝贝已经完成目标");
			press(R.id.dialog_negative);
			asked("将发送短信来重置设备的爱心数量");
			if (way == 0)
				press(R.id.dialog_negative);
			else if (way == 1)
				dialog().onBackPressed();
			else {
				StandIn.signIn(ctx, "13800000001", "wrong");
				press(R.id.dialog_positive);
				idle();
				assertEquals("数据上传失败", ShadowToast.getTextOfLatestToast());
			}
			StandIn.waitFor(() -> page(a).equals(before));
		}
		assertEquals("[3.0,3.0,\"看电影\"]", held("a0000003"));
		assertNull(sms.getLastSentTextMessageParams());
	}
}
