/*
 * Drives the update check behind the MoreSetting screen's update button under Robolectric and
 * asserts the text the user ends up reading for each answer the ApiServer gives. UpgradeManager
 * keeps a static busy flag, so it is cleared before every test. check() clicks, then polls until
 * either a dialog appears or the latest toast stops being the in-progress one, and returns the
 * dialog message if there is a dialog, else the toast. The second test sets the installed
 * versionName and cancels around a check and a download to show that neither stops later work.
 */
package com.solvefen.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.example.secondbracelet.activity.MoreSetting;
import com.renletor.kidproject.R;
import com.renletor.kidproject.StandIn;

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

/** The check asked for on the more screen (no handler) tells the user what it found. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {

	@Before
	public void noCheckIsRunning() throws Exception { // static state, kept between tests
		// The field is found by its name as spelled, so renaming it in UpgradeManager makes this
		// setup fail with NoSuchFieldException; it is set to false so the first click starts a new
		// check instead of being ignored as busy.
		Field excuting = UpgradeManager.class.getDeclaredField("excuting");
		excuting.setAccessible(true);
		excuting.setBoolean(null, false);
	}

	private static String check(Activity more) throws Exception {
		// Without this reset, the dialog from an earlier check would still be the latest one and
		// would end the wait at once with a stale message.
		ShadowDialog.reset();
		more.findViewById(R.id.tv_update).performClick(); // toasts 后台检测中 first
		// Ends on the first sign of a result: an offer opens a dialog, and every other outcome
		// replaces the in-progress toast with a new text.
		StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null
				|| !"后台检测中".equals(ShadowToast.getTextOfLatestToast()));
		// The dialog takes priority, since an update offer shows its notes as the dialog message
		// while the other outcomes arrive only as toasts.
		return ShadowDialog.getLatestDialog() == null ? ShadowToast.getTextOfLatestToast()
				: ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
	}

	@Test
	public void tellsTheUserWhatTheCheckFound() throws Exception {
		ApiServer api = StandIn.api();
		// With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
		// no installed activity resolves.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app market
		Activity more = Robolectric.setupActivity(MoreSetting.class);
		assertEquals("您的 邦邦熊 已是最新版本，无需升级！", check(more));
		// A server version below the installed one gives the 'abnormal version' toast rather than
		// an offer.
		api.setUpgrade("0.9.0", 1024, "", 0);
		assertEquals("您的版本异常超过官方版本", check(more));
		api.refuse(1);
		assertEquals("网络状态不佳，未能检查到更新信息！", check(more));
	}

	@Test
	public void comparesVersionsByNumberAndACancelStopsNoLaterCheckNorDownload() throws Exception {
		ApiServer api = StandIn.api();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Installed 1.9 against server 1.10: compared as strings "1.10" sorts before "1.9", but
		// compared part by part 10 > 9, so the expected offer only appears when versions are
		// compared as numbers.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.renletor.kidproject").versionName = "1.9";
		Activity more = Robolectric.setupActivity(MoreSetting.class);
		more.findViewById(R.id.tv_update).performClick();
		// Both cancels come before check() runs; the assertion below shows a later check still
		// produces its offer.
		UpgradeManager.cancelUpdate(); // while the check runs, and once more
		UpgradeManager.cancelUpdate();
		// The third argument comes back as the dialog message that check() reads.
		api.setUpgrade("1.10", 65536, "更快", 0);
		assertEquals("更快", check(more));
		// The positive button starts the download; the cancel right after must not stop it, since
		// the test waits for the download-complete toast.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		UpgradeManager.cancelUpdate(); // while the download runs
		StandIn.waitFor(() -> "下载完成,请点击通知栏完成升级".equals(ShadowToast.getTextOfLatestToast()));
	}
}
