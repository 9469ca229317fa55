/*
 * Signs in, opens the main page and the settings screen, and taps log out. It then checks that the
 * stored username, the password and the chosen watch id are all cleared, that both screens are
 * finishing and that the sign-in screen is started next. The single assertEquals on the
 * concatenation passes only when all three are empty strings, since a null would add the text
 * "null".
 */
package com.custom.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.example.push.DemoApplication;
import com.example.secondbracelet.activity.MainPage;
import com.fenleto.SMS_RandLActivity;
import com.renletor.kidproject.R;
import com.renletor.kidproject.StandIn;
import com.renletor.kidproject.SystemSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogoutAccountTest {

	@Test
	public void signingOutInTheSettingsForgetsTheAccountAndClosesTheApp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		StandIn.signIn(app, "13800000001", "111111");
		DemoApplication.deviceId = "b1000001";
		// The main page is opened first so the test can see that logging out from settings
		// finishes it too.
		Activity main = Robolectric.setupActivity(MainPage.class);
		Activity settings = Robolectric.setupActivity(SystemSetting.class);
		settings.findViewById(R.id.btn_logout).performClick();
		FilePreferenceStoreUtil store = FilePreferenceStoreUtil.getInstance(app);
		assertEquals("", store.getUsername() + store.getPassword() + DemoApplication.deviceId);
		assertTrue(main.isFinishing() && settings.isFinishing());
		assertEquals(SMS_RandLActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}
}
