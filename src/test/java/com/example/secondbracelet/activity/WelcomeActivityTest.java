package com.example.secondbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.example.push.DemoApplication;
import com.fenleto.SMS_RandLActivity;
import com.renletor.kidproject.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void startsThroughTheManifestsApplicationAndGoesOnToTheNumberCheck() throws Exception {
		StandIn.api();
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertTrue(RuntimeEnvironment.getApplication() instanceof DemoApplication);
		assertTrue(StandIn.describe(welcome.getWindow().getDecorView()).contains("宝贝守护"));
		// The stand-in offers the installed version, so the check lets the app go on.
		StandIn.waitFor(welcome::isFinishing);
		assertEquals(SMS_RandLActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}
}
