/*
 * Exercises ManageBabyActivity for admins and followers of seeded watches, against the reset API
 * server. prepare() signs in, sets the app-wide device id, caches the watch profile by running
 * GetProfileRunnable on the test thread, and stores the admin flag. start() destroys any earlier
 * screen, builds a new one and waits for its loading dialog to close, so a test can reopen the
 * screen to see what was stored. Texted commands are checked through the shadow SmsManager; HTTP
 * commands are checked through the server's watch JSON and toasts.
 */
package com.renletor.kidproject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.SmsManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratro.db.Device;
import com.belratro.runnable.GetProfileRunnable;
import com.belratro.runnable.UploadDevInfoRunnable;
import com.custom.util.ConstantParams;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.HttpUtils;
import com.custom.util.ProfileBean;
import com.example.push.DemoApplication;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ManageBabyActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private ApiServer api;
	private ManageBabyActivity a;
	private ActivityController<ManageBabyActivity> screen;

	@Before
	public void setUp() throws Exception {
		api = StandIn.api();
		// simCode is static app-wide state consulted when choosing the number to text, so every
		// test starts with no number known.
		DemoApplication.simCode = null;
		// Registers a null callback on HttpUtils before any screen registers its own.
		HttpUtils.newInstance(ctx).registerCallBack(null);
	}

	/** Signs in; learns the watch's profile and admin flag as the device list does. */
	private void prepare(String phone, String pid, boolean admin) {
		// The password is the phone's last digit six times, e.g. 13800000001 gives "111111" and
		// 13800000002 gives "222222".
		StandIn.signIn(ctx, phone, phone.substring(10).repeat(6));
		DemoApplication.deviceId = pid;
		// run() is called directly, so the profile is cached before the screen is built.
		new GetProfileRunnable(ctx, pid).run();
		FilePreferenceStoreUtil.getInstance(ctx).setIsAdmin(pid, admin);
	}

	private ManageBabyActivity open(String phone, String pid, boolean admin) throws Exception {
		prepare(phone, pid, admin);
		return start();
	}

	private ManageBabyActivity start() throws Exception {
		// Tests call open() several times; the old screen is torn down before the new one reads
		// the stored state.
		if (screen != null)
			screen.pause().stop().destroy();
		a = (screen = Robolectric.buildActivity(ManageBabyActivity.class).setup()).get();
		// The dialog shown right after setup is the loading one; once it hides, the screen's first
		// fetch has answered.
		Dialog loading = ShadowDialog.getLatestDialog();
		StandIn.waitFor(() -> !loading.isShowing());
		return a;
	}

	private String screen() {
		return StandIn.describe(a.getWindow().getDecorView());
	}

	private void click(int id) {
		a.findViewById(id).performClick();
	}

	/** Clicks a view of the dialog on top. */
	private static void clickIn(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	private void volume(int item) {
		click(R.id.rl_change_watch_volume);
		// The volume choices live in a popup window, so they are looked up through the application
		// shadow rather than the activity.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item)
				.performClick();
	}

	private static void waitToast(String text) throws Exception {
		StandIn.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The last SMS: its number and text; the system then reports sent and delivered with code. */
	private String sms(int code) throws Exception {
		// Fires the sent intent, then the delivered intent, with the given result code. It then
		// idles the main looper so the app's receivers run before the number and text are
		// returned. Any code other than RESULT_OK takes the failure path.
		TextSmsParams p = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		p.getSentIntent().send(ctx, code, null);
		p.getDeliveryIntent().send(ctx, code, null);
		shadowOf(Looper.getMainLooper()).idle();
		return p.getDestinationAddress() + " " + p.getText();
	}

	@Test
	public void opensForTheAdminAndAFollower() throws Exception {
		open("13800000001", "b1000001", true);
		// The admin gets remote power-off and unbind rows. The follower gets no power-off row and
		// sees unfollow instead.
		assertEquals("管理宝贝\n我与宝贝的关系\n爸爸\n手表二维码\n时间格式\n24小时制\n远程关机\n解除绑定\n", screen());
		open("13800000002", "b1000001", false);
		assertEquals("管理宝贝\n我与宝贝的关系\n妈妈\n手表二维码\n时间格式\n24小时制\n取消关注\n", screen());
		open("13800000002", "b1000006", true);
		// On b1000006 the volume row appears just before remote power-off.
		assertTrue(screen().contains("手表音量\n远程关机"));
	}

	@Test
	public void iotWatchGetsItsQrCodeAndSimNumberFromTheServer() throws Exception {
		StandIn.signIn(ctx, "13800000001", "111111");
		HttpUtils.newInstance(ctx).bindDeviceByid("c7000004", "45678123");
		// the kid's info saved (as the baby info page does) while the watch had no QR code or number
		new UploadDevInfoRunnable(ctx, new Device.Builder(ctx, "c7000004").nameOfKid("小强").build(), true, null).run();
		prepare("13800000001", "c7000004", true);
		// The number is registered after the profile was cached, so the screen has to learn it
		// from the server.
		HttpUtils.newInstance(ctx).sendWatchNum("13900000004", "c7000004", "45678123");
		start();
		// The saved number arrives asynchronously. The test waits for the database record, then
		// checks that the same number reached the app-wide field and the per-watch preference.
		StandIn.waitFor(() -> "13900000004".equals(Device.query(ctx, "c7000004").getSimCode()));
		assertEquals("QRc7000004", Device.query(ctx, "c7000004").getQrCode());
		assertEquals("13900000004", DemoApplication.simCode);
		assertEquals("13900000004", FilePreferenceStoreUtil.getInstance(ctx).getCurrentDeviceSimCode("c7000004"));
		// no relation set yet: the default one
		assertTrue(screen().contains("长辈"));
	}

	@Test
	public void relationRowOpensTheRelationPage() throws Exception {
		open("13800000001", "b1000001", true);
		click(R.id.managebaby_monitor_layout);
		assertEquals(Activity_ManageBaby_RelationShip.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void qrDialogShowsTheWatchsQrCodeAndNumber() throws Exception {
		open("13800000001", "b1000001", true);
		click(R.id.managebaby_erweima);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(StandIn.describe(d.getWindow().getDecorView()).contains("手表号码：13900000001"));
		// The bitmap's pixels are decoded with zxing, so the check covers the rendered code and
		// not only its text.
		Bitmap b = ((BitmapDrawable) ((ImageView) d.findViewById(R.id.barcode_image)).getDrawable()).getBitmap();
		int w = b.getWidth(), h = b.getHeight();
		int[] px = new int[w * h];
		b.getPixels(px, 0, w, 0, 0, w, h);
		assertEquals("QRb1000001", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(w, h, px)))).getText());
	}

	@Test
	public void powerOffOverHttpAndByText() throws Exception {
		open("13800000001", "b1000001", true);
		// On b1000001 the command goes over HTTP and turns "on" false in the watch record. On
		// b1000006 the same button sends a text instead.
		click(R.id.remote_poweroff);
		clickIn(R.id.remoteOff_btn_sure);
		waitToast("命令下发成功");
		assertTrue(api.watchJson("b1000001").contains("\"on\":false"));
		open("13800000002", "b1000006", true);
		click(R.id.remote_poweroff);
		clickIn(R.id.remoteOff_btn_sure);
		assertEquals("13900000006 POWER_OFF:NOW", sms(Activity.RESULT_OK));
		assertEquals("手表关机成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void timeFormatBothWaysOverHttp() throws Exception {
		open("13800000001", "b1000001", true);
		click(R.id.rl_selectTimeFormat);
		// The negative button picks 12-hour and the positive button picks 24-hour; the screen
		// label and the server's "tf" value must both follow.
		clickIn(R.id.dialog_negative);
		waitToast("时间格式设置成功");
		assertTrue(screen().contains("12小时制") && api.watchJson("b1000001").contains("\"tf\":\"12\""));
		ShadowToast.reset();
		click(R.id.rl_selectTimeFormat);
		clickIn(R.id.dialog_positive);
		waitToast("时间格式设置成功");
		assertTrue(screen().contains("24小时制") && api.watchJson("b1000001").contains("\"tf\":\"24\""));
	}

	@Test
	public void timeFormatByTextAfterThePrompt() throws Exception {
		open("13800000002", "b1000006", true);
		click(R.id.rl_selectTimeFormat);
		clickIn(R.id.dialog_negative);
		clickIn(R.id.dialog_positive); // the prompt's "发送"
		assertEquals("13900000006 TIME_FORMAT:12", sms(Activity.RESULT_OK));
		assertTrue(screen().contains("12小时制"));
		assertEquals("指令发送成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void volumeByText() throws Exception {
		open("13800000002", "b1000006", true);
		volume(R.id.tv_window_one);
		assertEquals("13900000006 Volume:Add", sms(Activity.RESULT_OK));
		volume(R.id.tv_window_two);
		assertEquals("13900000006 Volume:Reduce", sms(Activity.RESULT_OK));
	}

	@Test
	public void adminUnbindsAndTheWatchIsForgotten() throws Exception {
		open("13800000001", "b1000001", true);
		// A file is placed at the watch's image path so the test can see unbinding delete it.
		File image = new File(ConstantParams.imagePath + "b1000001");
		image.getParentFile().mkdirs();
		image.createNewFile();
		click(R.id.managebaby_btn_unbind);
		clickIn(R.id.unbind_btn_sure);
		waitToast("解除绑定成功");
		assertTrue(a.isFinishing());
		assertFalse(image.exists());
		assertNull(Device.query(ctx, "b1000001"));
		// After unbinding, the app-wide and per-account current device ids are empty and the
		// account is gone from the watch record. A later device-list request must answer with
		// b1000002 first.
		assertEquals("", DemoApplication.deviceId);
		assertEquals("", FilePreferenceStoreUtil.getInstance(ctx).getCurrentDeviceId("zbx_13800000001"));
		assertFalse(api.watchJson("b1000001").contains("zbx_13800000001"));
		StandIn.waitFor(() -> api.log().stream().anyMatch(l -> l.startsWith("GET /devices zbx_13800000001 -> 200 [{\"id\":\"b1000002\"")));
	}

	@Test
	public void followerUnfollows() throws Exception {
		open("13800000002", "b1000001", false);
		click(R.id.managebaby_btn_unbind);
		clickIn(R.id.unbind_btn_sure);
		waitToast("成功取消关注");
		assertTrue(a.isFinishing());
		assertNull(Device.query(ctx, "b1000001"));
		assertFalse(api.watchJson("b1000001").contains("zbx_13800000002"));
	}

	/* the rules */

	@Test
	public void aWatchNoLongerGuardedFailsEveryCallAndSaysSo() throws Exception {
		// 13800000003 no longer guards b1000001. The relation fetch fails and the default relation
		// shows, the time format stays 24-hour, and unfollowing fails and leaves the screen open.
		open("13800000003", "b1000001", false);
		assertEquals("获取关系失败", ShadowToast.getTextOfLatestToast());
		assertTrue(screen().contains("长辈"));
		click(R.id.rl_selectTimeFormat);
		clickIn(R.id.dialog_negative);
		waitToast("时间格式设置失败");
		assertTrue(screen().contains("24小时制"));
		click(R.id.managebaby_btn_unbind);
		clickIn(R.id.unbind_btn_sure);
		waitToast("取消关注失败");
		assertFalse(a.isFinishing());
	}

	@Test
	public void aFollowerStillMarkedAdminFailsToUnbind() throws Exception {
		// The local admin flag sends the screen down the unbind path, the server refuses it, and
		// the device record is kept.
		open("13800000002", "b1000001", true);
		click(R.id.managebaby_btn_unbind);
		clickIn(R.id.unbind_btn_sure);
		waitToast("解除绑定失败");
		assertFalse(a.isFinishing());
		assertNotNull(Device.query(ctx, "b1000001"));
	}

	@Test
	public void simNumberOrderForTextsAndTheQrDialog() throws Exception {
		open("13800000002", "b1000006", true);
		// The profile object is changed in place; each action reads it again, so the changes apply
		// without reopening the screen.
		ProfileBean p = DemoApplication.getInstance().getProfile("b1000006");
		// no number known app-wide: the profile's tel, kept for later texts
		DemoApplication.simCode = null;
		volume(R.id.tv_window_one);
		assertEquals("13900000006 Volume:Add", sms(Activity.RESULT_OK));
		// A number taken from the profile's tel is kept app-wide for later texts.
		assertEquals("13900000006", DemoApplication.simCode);
		// no tel: its tid
		p.setTel("");
		p.setTid("13911112222");
		DemoApplication.simCode = "";
		volume(R.id.tv_window_one);
		assertEquals("13911112222 Volume:Add", sms(Activity.RESULT_OK));
		// the QR dialog: tel before tid before the app-wide number
		p.setTel("13933334444");
		DemoApplication.simCode = "13955556666";
		// The QR dialog prefers the tel over the app-wide number and also stores the tel app-wide.
		assertEquals("13933334444", qrSim());
		assertEquals("13933334444", DemoApplication.simCode);
		p.setTel(null);
		assertEquals("13911112222", qrSim());
		p.setTid("");
		DemoApplication.simCode = "13955556666";
		assertEquals("13955556666", qrSim());
	}

	private String qrSim() {
		click(R.id.managebaby_erweima);
		// substring(5) drops the five-character label "手表号码：" before the number.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.device_tv_sim)).getText().toString().substring(5);
	}

	@Test
	public void timeFormatIsStoredPerWatchOnlyOnceSent() throws Exception {
		open("13800000002", "b1000006", true);
		click(R.id.rl_selectTimeFormat);
		clickIn(R.id.dialog_negative);
		clickIn(R.id.dialog_positive);
		// A failed send shows the failure toast, and reopening still shows 24-hour, so nothing was
		// stored. After a successful send, b1000006 reopens at 12-hour while a0000003 stays at
		// 24-hour.
		assertEquals("13900000006 TIME_FORMAT:12", sms(SmsManager.RESULT_ERROR_GENERIC_FAILURE));
		assertEquals("指令发送失败", ShadowToast.getTextOfLatestToast());
		assertTrue(open("13800000002", "b1000006", true) != null && screen().contains("24小时制"));
		click(R.id.rl_selectTimeFormat);
		clickIn(R.id.dialog_negative);
		clickIn(R.id.dialog_positive);
		sms(Activity.RESULT_OK);
		open("13800000002", "b1000006", true);
		assertTrue(screen().contains("12小时制"));
		open("13800000002", "a0000003", true);
		assertTrue(screen().contains("24小时制"));
	}
}
