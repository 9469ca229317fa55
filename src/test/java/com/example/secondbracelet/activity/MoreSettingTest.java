/*
 * setUp signs in, selects b1000001 and deletes that watch's cached head image so the photo check
 * starts from the default icon. open() keeps the controller in hub so tests can pause, stop,
 * destroy and resume the same instance. back() relies on this to deliver a result the way the
 * framework would. started() clicks a row and builds whichever activity its intent names, so the
 * rows' screens are reached as the app starts them. Server state is set and read directly through
 * HttpUtils.
 */
package com.example.secondbracelet.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.*;

import com.belratro.db.*;
import com.custom.util.*;
import com.example.push.DemoApplication;
import com.renletor.kidproject.*;
import com.solvefen.util.UpgradeManager;

import java.io.File;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The "more" tab: the hub and its rows, baby info, safe zones, steps, version update. */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Used to set and read server state directly, bypassing the screens.
	 */
	private final HttpUtils http = HttpUtils.newInstance(ctx);
	private ActivityController<MoreSetting> hub;
	private MoreSetting m;

	@Before
	public void setUp() throws Exception {
		StandIn.api();
		StandIn.signIn(ctx, "13800000001", "111111");
		DemoApplication.deviceId = "b1000001";
		new File(ConstantParams.imagePath + "b1000001").delete();
	}

	static String screen(Activity a) {
		return StandIn.describe(a.getWindow().getDecorView());
	}

	/** Clicks the view and brings up the screen it starts. */
	static Activity started(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
				.setup().get();
	}

	private void open() {
		m = (hub = Robolectric.buildActivity(MoreSetting.class).setup()).get();
	}

	private boolean baby(String grade, String birthday) {
		// True when the hub shows this grade line followed directly by this birthday line.
		return screen(m).contains("年级：" + grade + "\n生日：" + birthday + "\n");
	}

	private static byte[] jpeg() {
		// An 8×8 bitmap encoded at quality 100, used wherever a photo is uploaded or cached.
		return EventHandlingPoolUtils.newInstance().encodeImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 100);
	}

	/** The head shows a photo, not the default icon. */
	private boolean photo() {
		// A photo set from a bitmap has no resource id of icon_head, so any shown photo differs
		// from the default icon.
		return shadowOf(((ImageView) m.findViewById(R.id.iv_head_icon)).getDrawable()).getCreatedFromResId() != R.drawable.icon_head;
	}

	private void sync(String file) throws Exception {
		http.syncToServer("b1000001", "b1000001", "b1000001", file.getBytes("UTF-8"), 1);
	}

	@Test
	public void hubShowsTheWatchFromServerThenFromCache() throws Exception {
		// Characters 6 to 15 of the upload's second result element go into the device file as its
		// receipt, together with grade and birthday.
		String r = http.uploadFile("b1000001", ConstantParams.imagePrefix + "b1000001", "1", jpeg())[1];
		sync(new Device.Builder(ctx, "b1000001").grade("三年级").birthday("2015-06-01").receipt(r.substring(6, 16))
				.build().packDeviceFile());
		open();
		StandIn.waitFor(() -> baby("三年级", "2015-06-01") && photo());
		// later: the kept row and image, whatever the server holds
		sync("{}");
		hub.pause().stop().destroy();
		open();
		assertTrue(photo());
		StandIn.waitFor(() -> baby("三年级", "2015-06-01"));
	}

	@Test
	public void everyRowOpensItsScreenTwoAreComingSoonBackTwiceLeaves() throws Exception {
		open();
		String titles = "";
		for (int id : new int[] { R.id.ll_manager, R.id.tv_details, R.id.tv_safty_zoon, R.id.tv_award, R.id.tv_run,
				R.id.tv_group, R.id.tv_add, R.id.tv_member, R.id.tv_setting, R.id.tv_about_us })
			titles += screen(started(m, id)).split("\n")[0] + " ";
		assertEquals("管理宝贝 宝贝资料 安全区域 奖励 运动步数 手表通讯录 添加手表 监护成员 系统设置 关于我们 ", titles);
		for (int id : new int[] { R.id.tv_edu, R.id.tv_res }) {
			ShadowToast.reset();
			m.findViewById(id).performClick();
			assertEquals("栏目建设中，敬请期待", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(m).getNextStartedActivity());
		}
		// back twice to leave
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back is consumed with a "press again to exit" toast; only the second one
		// finishes.
		assertTrue(m.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());
		m.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(m.isFinishing());
	}

	@Test
	public void babyInfoIsSavedToServerRowAndHub() throws Exception {
		open();
		Activity b = started(m, R.id.tv_details);
		EditText name = b.findViewById(R.id.et_baby_name);
		// Appending 明 to the name the screen shows yields the 小明明 the server file is checked for.
		name.setText(name.getText() + "明");
		((EditText) b.findViewById(R.id.et_baby_grade)).setText("三年级");
		b.findViewById(R.id.et_baby_birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month argument is zero-based, so 5 is the sixth month seen in the saved file.
		picker.updateDate(2015, 5, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the picker's date reach the birthday field before save reads it.
		shadowOf(Looper.getMainLooper()).idle();
		b.findViewById(R.id.btn_baby_save).performClick();
		StandIn.waitFor(b::isFinishing);
		// Save finishes with result code 100; back() later hands that result to the hub.
		assertEquals(100, shadowOf(b).getResultCode());
		String file = new String(http.syncFromServer("b1000001", 1).getResp(), "UTF-8");
		assertTrue(file, file.matches(".*小明明.*三年级.*2015-06-01.*"));
		assertEquals("三年级", Device.query(ctx, "b1000001").getGrade());
		back(100, shadowOf(b).getResultIntent());
		assertTrue(baby("三年级", "2015-06-01"));
	}

	private void insert(String table, Object... kv) {
		ContentValues v = new ContentValues();
		// kv alternates column names and values, and every value is stored as its string form. An
		// odd count would index past the end.
		for (int i = 0; i < kv.length; i += 2)
			v.put((String) kv[i], kv[i + 1].toString());
		SQLiteDBHelper.getInstance(ctx).insert(table, v);
	}

	@Test
	public void safeZonesAndStepsOfTheCurrentWatch() throws Exception {
		open();
		for (String pid : new String[] { "b1000001", "b1000002" }) {
			insert("safe_zone_table", "id_device", pid, "alias", "学校" + pid, "addr", "深南大道", "radius", 200);
			// The day's last digit is character 7 of the pid, so each watch gets its own day.
			insert("run_table", "pid", pid, "day", "2024-05-0" + pid.charAt(7), "steps", 3000);
		}
		Activity a = started(m, R.id.tv_safty_zoon), b = started(m, R.id.tv_run);
		shadowOf(Looper.getMainLooper()).idle();
		// Only the current watch's zone and steps are listed.
		assertEquals("安全区域\n学校b1000001\n深南大道\n半径 200 米\n", screen(a));
		assertEquals("运动步数\n2024-05-01 3000 步\n", screen(b));
	}

	@Test
	public void versionUpdateGoesToTheMarketOrTheUpgradeCheck() throws Exception {
		// excuting is static and can be left true by another test; it is cleared so the click
		// starts a check.
		ReflectionHelpers.setStaticField(UpgradeManager.class, "excuting", false);
		open();
		m.findViewById(R.id.tv_update).performClick();
		// With a handler available, the click opens the market page. Once unresolvable intents
		// fail, it falls back to a background check, whose dialog reports the latest version.
		assertEquals("market://details?id=com.renletor.kidproject", shadowOf(m).getNextStartedActivity().getDataString());
		shadowOf(m.getApplication()).checkActivities(true);
		m.findViewById(R.id.tv_update).performClick();
		assertEquals("后台检测中", ShadowToast.getTextOfLatestToast());
		StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertTrue(StandIn.describe(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("已是最新版本"));
	}

	/** BabyInfoActivity comes back with this result. */
	private void back(int code, Intent data) {
		Intent req = new Intent(m, BabyInfoActivity.class);
		m.startActivityForResult(req, 101);
		// Pausing before the result and resuming after it mirrors a result arriving while the hub
		// is behind BabyInfoActivity.
		hub.pause();
		shadowOf(m).receiveResult(req, code, data);
		hub.resume();
	}

	@Test
	public void resultOfBabyInfoIsShownAndSkipsOneReload() throws Exception {
		open();
		// Waits until the watch's row has been cached from the server before switching watches.
		StandIn.waitFor(() -> Device.query(ctx, "b1000001") != null);
		// a reload would show this watch's cached photo at once
		EventHandlingPoolUtils.newInstance().cacheImage("b1000002", jpeg());
		DemoApplication.deviceId = "b1000002";
		// A result of 100 shows the returned grade and birthday and skips the reload, so the
		// cached photo of b1000002 stays hidden.
		back(100, new Intent().putExtra("grade", "二年级").putExtra("birthday", "2016-01-01"));
		assertTrue(baby("二年级", "2016-01-01"));
		assertFalse(photo());
		// A cancelled result reloads: the cached photo appears at once, and the row later shows
		// both fields as unset (未设置).
		back(Activity.RESULT_CANCELED, null);
		assertTrue(photo());
		StandIn.waitFor(() -> baby("未设置", "未设置"));
	}
}
