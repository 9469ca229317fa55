/*
 * Tests WelcomeActivity's start-up, in which an upgrade check through UpgradeManager decides
 * whether to move on at once or wait on an upgrade dialog. When it moves on, it goes to
 * SMS_RandLActivity, or to MainPage when signed in. Before each test, noCheckIsRunning clears
 * UpgradeManager's static excuting flag, since it persists between tests. offered() puts a newer
 * version on the server with a given dialog type and waits for the dialog showing that version's
 * message. goesOnTo() waits until welcome finishes and reads the activity it started.
 */
package com.example.secondbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.push.DemoApplication;
import com.fenleto.SMS_RandLActivity;
import com.renletor.kidproject.R;
import com.renletor.kidproject.StandIn;
import com.solvefen.util.UpgradeManager;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	/**
	 * Set by offered() so a test can check whether the welcome screen it opened has finished.
	 */
	private Activity welcome;

	@Before
	public void noCheckIsRunning() throws Exception { // static state, kept between tests
		Field excuting = UpgradeManager.class.getDeclaredField("excuting");
		excuting.setAccessible(true);
		excuting.setBoolean(null, false);
	}

	@Test
	public void startsThroughTheManifestsApplicationAndGoesOnToTheNumberCheck() throws Exception {
		StandIn.api();
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Robolectric builds the application class named in the manifest.
		assertTrue(RuntimeEnvironment.getApplication() instanceof DemoApplication);
		assertTrue(StandIn.describe(welcome.getWindow().getDecorView()).contains("宝贝守护"));
		// The stand-in offers the installed version, so the check lets the app go on.
		StandIn.waitFor(welcome::isFinishing);
		assertEquals(SMS_RandLActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	private static String goesOnTo(Activity welcome) throws Exception {
		StandIn.waitFor(welcome::isFinishing);
		return shadowOf(welcome).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void goesOnToTheMainPageWhenSignedInAndNothingNewerIsFound() throws Exception {
		ApiServer api = StandIn.api();
		StandIn.signIn(RuntimeEnvironment.getApplication(), "13800000001", "111111");
		// setUpgrade takes the version, the size in bytes, the dialog message and the dialog type,
		// as offered() and the download checks show.
		api.setUpgrade("0.9.0", 1024, "", 0); // older than the installed version
		assertEquals(MainPage.class.getName(), goesOnTo(Robolectric.setupActivity(WelcomeActivity.class)));
		// With the check refused, start-up still goes on to the main page.
		api.refuse(1); // no answer
		assertEquals(MainPage.class.getName(), goesOnTo(Robolectric.setupActivity(WelcomeActivity.class)));
	}

	/** A newer version: the welcome screen waits (message 0) for the upgrade dialog. */
	private Dialog offered(int type) throws Exception {
		StandIn.api().setUpgrade("1.1.0", 65536, "更快", type);
		// Cleared so that the dialog from an earlier offer is not taken for this one.
		ShadowDialog.reset();
		welcome = Robolectric.setupActivity(WelcomeActivity.class);
		StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("更快", ((TextView) d.findViewById(R.id.dialog_message)).getText().toString());
		return d;
	}

	@Test
	public void aNewerVersionWaitsForTheDialogWhoseCancelGoesOn() throws Exception {
		// Type 1 hides the cancel button. With type 0, cancel lets start-up go on.
		assertEquals(View.GONE, offered(1).findViewById(R.id.dialog_negative).getVisibility());
		Dialog d = offered(0);
		assertFalse(welcome.isFinishing());
		d.findViewById(R.id.dialog_negative).performClick();
		assertEquals(SMS_RandLActivity.class.getName(), goesOnTo(welcome));
	}

	@Test
	public void backLeavesEitherUpgradeDialogShowing() throws Exception {
		for (int type = 0; type < 2; type++) {
			Dialog d = offered(type);
			// Back neither closes the dialog nor finishes the welcome screen, for either type.
			d.onBackPressed();
			assertTrue(d.isShowing());
			assertFalse(welcome.isFinishing());
		}
	}

	@Test
	public void withNoAppMarketTheUpgradeDownloadsTheApkAndOffersToInstallIt() throws Exception {
		// The market intent now finds no handler, so accepting the upgrade downloads the APK
		// instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Dialog d = offered(0);
		// A refused download ends in a failure toast, and notification 1234 is never posted.
		StandIn.api().refuse(1); // a refused download is not offered
		d.findViewById(R.id.dialog_positive).performClick();
		StandIn.waitFor(() -> "下载失败,请稍候再试".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(welcome.getSystemService(NotificationManager.class)).getNotification(1234));
		offered(0).findViewById(R.id.dialog_positive).performClick();
		StandIn.waitFor(() -> "下载完成,请点击通知栏完成升级".equals(ShadowToast.getTextOfLatestToast()));
		// The posted notification's progress bar max equals the offered size. Its intent installs
		// a file of that size, with the APK MIME type, from the app's external files directory.
		Notification n = shadowOf(welcome.getSystemService(NotificationManager.class)).getNotification(1234);
		View shown = n.contentView.apply(welcome, null);
		assertEquals(65536, ((ProgressBar) shown.findViewById(R.id.progressBar1)).getMax());
		Intent install = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(65536, new File(install.getData().getPath()).length());
		assertTrue(install.getData().getPath().startsWith(welcome.getExternalFilesDir(null).getPath()));
	}
}
