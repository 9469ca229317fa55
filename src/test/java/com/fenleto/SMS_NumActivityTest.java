/*
 * Tests the register screen as the number check opens it for an unknown number. open() runs
 * SMS_RandLActivity with that number, waits for it to finish and builds SMS_NumActivity from the
 * intent it started, so the server has already issued a code. register() fills the code and both
 * password fields with the same value, clicks register, and returns the toast or the class of the
 * activity started.
 */
package com.fenleto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
public class SMS_NumActivityTest {
	private static final String PHONE = "13800000009";

	/** The register screen as the number check opens it for a new number. */
	private static Activity open() throws Exception {
		Activity check = Robolectric.setupActivity(SMS_RandLActivity.class);
		((EditText) check.findViewById(R.id.edit_nr_number)).setText(PHONE);
		check.findViewById(R.id.btn_nr_ms).performClick();
		StandIn.waitFor(check::isFinishing);
		// The started intent carries the number extra, so the register screen receives it the way
		// the app passes it.
		return Robolectric.buildActivity(SMS_NumActivity.class, shadowOf(check).getNextStartedActivity()).setup().get();
	}

	private static String register(Activity num, String code, String psw) throws Exception {
		// Cleared so that only a toast from this click counts.
		ShadowToast.reset();
		((EditText) num.findViewById(R.id.et_num_code)).setText(code);
		((EditText) num.findViewById(R.id.et_num_psw)).setText(psw);
		((EditText) num.findViewById(R.id.et_num_psw2)).setText(psw);
		num.findViewById(R.id.btn_num_register).performClick();
		StandIn.waitFor(() -> num.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		// Finishing means registration succeeded; otherwise the toast gives the reason.
		return num.isFinishing() ? shadowOf(num).getNextStartedActivity().getComponent().getClassName()
				: ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aWrongCodeOrNoAnswerKeepsTheScreenAndTheSmsCodeRegisters() throws Exception {
		ApiServer api = StandIn.api();
		Activity num = open();
		String code = api.smsCode(PHONE);
		// The wrong code always differs from the issued one.
		assertEquals("验证码错误", register(num, code.equals("0000") ? "0001" : "0000", "pw"));
		// One refused request gives the network-error toast and stores no account, leaving the
		// username empty.
		api.refuse(1);
		assertEquals("网络异常，请检查网络后再试", register(num, code, "pw"));
		assertEquals("", FilePreferenceStoreUtil.getInstance(num).getUsername());
		// The issued code with a new password registers, opens MainPage, and stores the username
		// with its zbx_ prefix and the password.
		assertEquals(MainPage.class.getName(), register(num, code, "pw9999"));
		assertEquals("zbx_" + PHONE, FilePreferenceStoreUtil.getInstance(num).getUsername());
		assertEquals("pw9999", FilePreferenceStoreUtil.getInstance(num).getPassword());
	}
}
