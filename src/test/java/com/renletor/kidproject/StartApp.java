package com.renletor.kidproject;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.secondbracelet.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (not part of the test run): brings up the API stand-in and starts
 * the app under Robolectric, its host here, from the launcher, printing what each screen it
 * reaches shows. -Dstart.account=PHONE:PASSWORD signs in as a seeded account first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandIn.api();
		String account = System.getProperty("start.account");
		if (account != null)
			StandIn.signIn(RuntimeEnvironment.getApplication(), account.split(":")[0], account.split(":")[1]);
		Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		while (screen != null) {
			System.out.println("== " + screen.getClass().getSimpleName() + "\n"
					+ StandIn.describe(screen.getWindow().getDecorView()));
			long end = System.currentTimeMillis() + 3000;
			Intent next = null;
			while (next == null && System.currentTimeMillis() < end) {
				StandIn.waitFor(() -> true);
				Thread.sleep(50);
				next = shadowOf(screen).getNextStartedActivity();
			}
			screen = next == null ? null : Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		}
	}
}
