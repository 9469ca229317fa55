/*
 * Tests the number check screen. It refuses a malformed number locally, otherwise asks the server,
 * and then either opens the register or sign-in screen with the number or shows a toast. check()
 * builds a fresh screen for each number and returns "class number" or the toast text. The other
 * tests cover the host rotation kept in FilePreferenceStoreUtil when a request goes unanswered,
 * and a screen destroyed while its AsyncTask is still running.
 */
package com.fenleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;

import com.custom.util.FilePreferenceStoreUtil;
import com.renletor.kidproject.R;
import com.renletor.kidproject.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SMS_RandLActivityTest {

	/** Types the number and taps next: the screen opened with the number, else the toast. */
	private static String check(String number) throws Exception {
		Activity screen = Robolectric.setupActivity(SMS_RandLActivity.class);
		ShadowToast.reset();
		((EditText) screen.findViewById(R.id.edit_nr_number)).setText(number);
		screen.findViewById(R.id.btn_nr_ms).performClick();
		// Done when the screen finishes after starting the next one, or when a toast appears.
		StandIn.waitFor(() -> screen.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		Intent next = shadowOf(screen).getNextStartedActivity();
		return next == null ? ShadowToast.getTextOfLatestToast()
				: next.getComponent().getShortClassName() + " " + next.getStringExtra("number");
	}

	@Test
	public void aNewNumberGoesOnToRegisterAKnownOneToSignInAndOthersAreRefused() throws Exception {
		ApiServer api = StandIn.api();
		int asked = api.log().size();
		// A ten-digit number is refused before any request, as the unchanged log size shows.
		assertEquals("您输入的号码少于11位", check("1380000000")); // not sent
		assertEquals(asked, api.log().size());
		// An unknown number goes on to register, and the server has issued it a code.
		assertEquals("com.fenleto.SMS_NumActivity 13800000009", check("13800000009")); // state 5
		assertNotNull(api.smsCode("13800000009"));
		assertEquals("com.fenleto.SMS_LogoinActivity 13800000001", check("13800000001")); // 6
		// A number containing dashes is refused with the invalid-number toast.
		assertEquals("请确认您输入的帐号是否为有效的手机号码", check("138-0000-00")); // 7
	}

	@Test
	public void aHostThatDoesNotAnswerIsLeftForTheNextOne() throws Exception {
		ApiServer api = StandIn.api();
		FilePreferenceStoreUtil store = FilePreferenceStoreUtil.getInstance(RuntimeEnvironment.getApplication());
		// One unanswered request moves the stored host to 2, and the check still succeeds on that
		// host.
		api.refuse(1);
		assertEquals("com.fenleto.SMS_LogoinActivity 13800000001", check("13800000001"));
		assertEquals(2, store.getHostNumber());
		// Starting from host 3, an unanswered request moves to host 1, so the rotation wraps
		// around.
		store.setWhichHost(3);
		api.refuse(1);
		check("13800000001");
		assertEquals(1, store.getHostNumber());
		// When every try goes unanswered, only the network-error toast remains.
		api.refuse(4); // none of the four tries is answered
		assertEquals("网络异常", check("13800000001"));
	}

	@Test
	public void aScreenClosedWhileTheCheckRunsOpensNothingAndLeavesNoDialog() throws Exception {
		ApiServer api = StandIn.api();
		ActivityController<SMS_RandLActivity> c = Robolectric.buildActivity(SMS_RandLActivity.class).setup();
		((EditText) c.get().findViewById(R.id.edit_nr_number)).setText("13800000001");
		// The click and the destroy run in one block holding the api monitor, so the screen is
		// gone before the reply.
		synchronized (api) { // the stand-in answers once the screen is gone
			c.get().findViewById(R.id.btn_nr_ms).performClick();
			c.destroy();
		}
		// The running AsyncTask is read from the private register field so the test can wait for
		// it to finish.
		Field f = SMS_RandLActivity.class.getDeclaredField("register");
		f.setAccessible(true);
		AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) f.get(c.get());
		// No dialog is left showing on the destroyed screen, and once the task finishes no
		// activity has been started.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		StandIn.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(null, shadowOf(c.get()).getNextStartedActivity());
	}
}
