/*
 * Tests the code-entry screen that a second account reaches when asking to follow a watch that
 * already has an admin. codeScreen() uses helpers imported from ActiveDeviceByIdActivityTest to
 * sign in, bind the watch and confirm the prompt that follows, then opens the next screen. The
 * admin's code is read back from the server through api.smsCode. click() clears toasts and returns
 * the next one, so each step is checked by its toast.
 */
package com.renletor.kidproject;

import static com.example.secondbracelet.activity.ActiveDeviceByIdActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.example.push.DemoApplication;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Activity_InputVerifyNumberTest {

	/** 13800000003 asks to follow 13800000001's watch and gets to the code screen. */
	private static Activity codeScreen() throws Exception {
		Activity a = open("13800000003", "333333");
		assertNull(bind(a, "b1000001", "12345678"));
		// Confirming the prompt raised by the bind finishes the activity, and the code screen is
		// the next one started.
		dialog().findViewById(R.id.dialog_positive).performClick();
		StandIn.waitFor(a::isFinishing);
		return next(a, Activity_InputVerifyNumber.class);
	}

	private static String enter(Activity v, String code) throws Exception {
		((EditText) v.findViewById(R.id.editText1)).setText(code);
		return click(v, R.id.button1);
	}

	private static String click(Activity v, int id) throws Exception {
		// Reset so that only a toast from this click counts.
		ShadowToast.reset();
		v.findViewById(id).performClick();
		StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static void idle(int s) {
		// Advances the main looper by s seconds to drive the resend countdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
	}

	@Test
	public void followsWithTheCodeTheAdminGets() throws Exception {
		Activity v = codeScreen();
		assertTrue(StandIn.describe(v.getWindow().getDecorView()).contains("请向管理员（13800000001）索取验证码："));
		// The admin's code finishes both this screen and StartAddNewDevice, opens the relationship
		// screen marked hadBond, selects the watch, and adds the follower to the watch's server
		// record.
		assertEquals("关注成功", enter(v, api.smsCode("13800000001")));
		assertTrue(v.isFinishing() && StartAddNewDevice.instance.isFinishing());
		assertEquals("hadBond", next(v, Activity_baby_RelationShip.class).getIntent().getStringExtra("hadBond"));
		assertEquals("b1000001", DemoApplication.deviceId);
		assertTrue(api.watchJson("b1000001").contains("\"zbx_13800000003\":"));
	}

	@Test
	public void refusesShortAndWrongCodesAndResendsAfterTheCountdown() throws Exception {
		Activity v = codeScreen();
		String code = api.smsCode("13800000001");
		// Three digits are refused locally before the code is checked.
		assertEquals("验证码必须为四位数！", enter(v, "123"));
		assertEquals("验证码输入错误", enter(v, code.equals("0000") ? "1111" : "0000"));
		Button resend = v.findViewById(R.id.button2);
		// After a wrong code, resend stays disabled during its countdown: it shows 120 seconds
		// after 1 s, is still disabled after 119 s, and reads "重新获取" after 124 s.
		assertFalse(resend.isEnabled());
		idle(1);
		assertEquals("120秒", resend.getText().toString());
		idle(118);
		assertFalse(resend.isEnabled());
		idle(5); // the clock here drifts a little per tick
		assertEquals("重新获取", resend.getText().toString());
		int n = api.log().size();
		// A resend issues a fresh code to the admin, and that new code completes the follow.
		assertEquals("点击重发成功", click(v, R.id.button2));
		assertFalse(resend.isEnabled());
		assertTrue(api.log().subList(n, api.log().size()).toString().contains("SMS code for 13800000001"));
		assertEquals("关注成功", enter(v, api.smsCode("13800000001")));
	}
}
