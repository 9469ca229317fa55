/*
 * Tests the sign-in screen reached from the number check, with a password field and a
 * reset-by-code panel. tap() fills the given fields, clicks a button and returns either the toast
 * or the class of the activity started, so each step's outcome is a single string. In the reset
 * flow the server issues a code, which the test reads back through api.smsCode. The new password
 * then signs in and is stored.
 */
package com.fenleto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.custom.util.FilePreferenceStoreUtil;
import com.example.secondbracelet.activity.MainPage;
import com.renletor.kidproject.R;
import com.renletor.kidproject.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SMS_LogoinActivityTest {
	private static final String PHONE = "13800000001";

	/** Fills the fields given (id, text, ...), taps the button: the toast, or the screen opened. */
	private static String tap(Activity login, int button, Object... fields) throws Exception {
		// Reset so that a toast from an earlier step is not taken as this click's result.
		ShadowToast.reset();
		// fields alternates view id and text, so the loop steps by two.
		for (int i = 0; i < fields.length; i += 2)
			((EditText) login.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		login.findViewById(button).performClick();
		StandIn.waitFor(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		// Only a started activity means sign-in succeeded; otherwise the toast carries the
		// outcome.
		Intent next = shadowOf(login).getNextStartedActivity();
		return next == null ? ShadowToast.getTextOfLatestToast() : next.getComponent().getClassName();
	}

	@Test
	public void aForgottenPasswordIsResetWithItsCodeAndOnlyTheNewOneSignsIn() throws Exception {
		ApiServer api = StandIn.api();
		Activity login = Robolectric.buildActivity(SMS_LogoinActivity.class,
				new Intent().putExtra("number", PHONE)).setup().get(); // as the number check opens it
		View reset = login.findViewById(R.id.ll_reset);
		assertEquals("验证码已发送至 " + PHONE, tap(login, R.id.tv_forget_psw));
		assertEquals(View.VISIBLE, reset.getVisibility());
		// The wrong code always differs from the real one: 0001 when the real code is 0000,
		// otherwise 0000.
		String code = api.smsCode(PHONE), wrong = code.equals("0000") ? "0001" : "0000";
		assertEquals("验证码错误", tap(login, R.id.btn_reset, R.id.et_reset_code, wrong, R.id.et_reset_psw, "new111"));
		assertEquals("密码已重置，请用新密码登录", tap(login, R.id.btn_reset, R.id.et_reset_code, code));
		assertEquals(View.GONE, reset.getVisibility());
		// The old password is now refused; the new one opens MainPage and is stored, with the zbx_
		// prefix on the username.
		assertEquals("密码错误", tap(login, R.id.btn_login, R.id.et_login_psw, "111111"));
		assertEquals(MainPage.class.getName(), tap(login, R.id.btn_login, R.id.et_login_psw, "new111"));
		assertEquals("zbx_" + PHONE, FilePreferenceStoreUtil.getInstance(login).getUsername());
		assertEquals("new111", FilePreferenceStoreUtil.getInstance(login).getPassword());
	}

	@Test
	public void anUnknownNumberAndNoAnswerAreToldTheUser() throws Exception {
		ApiServer api = StandIn.api();
		Activity login = Robolectric.buildActivity(SMS_LogoinActivity.class,
				new Intent().putExtra("number", "13800000009")).setup().get();
		// A number the server does not know gets the code-sending failure toast.
		assertEquals("验证码发送失败，请稍候再试", tap(login, R.id.tv_forget_psw));
		// The two steps below each meet a refused request and show the network-error toast.
		api.refuse(2);
		assertEquals("网络异常，请检查网络后再试", tap(login, R.id.btn_login, R.id.et_login_psw, "1"));
		assertEquals("网络异常，请检查网络后再试", tap(login, R.id.tv_forget_psw));
	}
}
