/*
 * Exercises the map screen against the ApiServer: loading and choosing watches, switching,
 * locating over HTTP and SMS, emergency polling, listening and playback, pushed points, history
 * and leaving the app. A closing set of rules feeds replies straight into the screen's private
 * callback. Each test opens the screen through open() or ready() and moves the main looper with
 * idle() so that the screen's timed polls fire. Each point shown adds a marker, so await(n) is the
 * usual sign that a step's point has arrived. @Before resets the SMS record and the phone fix, and
 * @After lets replies settle so that none reaches the next test.
 */
package com.example.secondbracelet.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.*;
import android.widget.*;

import com.amap.api.location.*;
import com.amap.api.maps.*;
import com.amap.api.maps.model.*;
import com.custom.util.*;
import com.example.push.*;
import com.fenleto.SMS_RandLActivity;
import com.renletor.kidproject.*;
import com.renletor.kidproject.R;
import com.zendatro.API.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.*;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.util.DataSource;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ConstantlymonitorActivityTest {
	/**
	 * The main account, its password and its first watch, used across the tests.
	 */
	static final String A = "13800000001", PA = "111111", B1 = "b1000001";
	Context app = RuntimeEnvironment.getApplication();
	ApiServer api;
	ActivityController<ConstantlymonitorActivity> ctl;
	ConstantlymonitorActivity a;
	AMap map;

	@Before
	public void up() throws Exception {
		api = StandIn.api();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		LocationManagerProxy.getInstance(app).setFix(null);
	}

	// a test ends only when the app's replies have arrived, so none reaches a later test's screen
	@After
	public void down() throws Exception {
		StandIn.settle();
	}

	// signs in (dev: the stored current device) and opens the map
	void open(String phone, String pwd, String dev) {
		// Cleared so that the current watch comes from the stored choice or the device list, never
		// from an earlier test.
		DemoApplication.deviceId = "";
		StandIn.signIn(app, phone, pwd);
		if (dev != null)
			FilePreferenceStoreUtil.getInstance(app).storeCurrentDeviceId("zbx_" + phone, dev);
		a = (ctl = Robolectric.buildActivity(ConstantlymonitorActivity.class).setup()).get();
		map = ((MapView) a.findViewById(R.id.map)).getMap();
	}

	// ... and waits for the current watch's point
	void ready(String phone, String pwd, String dev) throws Exception {
		open(phone, pwd, dev);
		// Ready means one marker with its info window open and the current profile loaded.
		StandIn.waitFor(() -> shown(1) && DemoApplication.getInstance().getCurrProfile() != null);
	}

	void ready() throws Exception {
		ready(A, PA, null);
	}

	// n markers, the last one showing its info window
	boolean shown(int n) {
		// Both parts must hold, since the count alone passes while the last point's window is
		// still closed.
		return map.getMarkers().size() == n && last().isInfoWindowShown();
	}

	Marker last() {
		return map.getMarkers().get(map.getMarkers().size() - 1);
	}

	String screen() {
		return StandIn.describe(a.getWindow().getDecorView());
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	void idle(int s) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
	}

	void await(int n) throws Exception {
		StandIn.waitFor(() -> shown(n));
	}

	void tap(int id) {
		a.findViewById(id).performClick();
	}

	int vis(int id) {
		return a.findViewById(id).getVisibility();
	}

	void click(int id) throws Exception {
		// Counts toasts before the tap, so the wait ends only on a new toast even when its text
		// repeats the last one.
		int t = ShadowToast.shownToastCount();
		a.findViewById(id).performClick();
		StandIn.waitFor(() -> ShadowToast.shownToastCount() > t);
	}

	void ok() {
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
	}

	// the title bar's popup, once every listed kid is in it
	ListView popup() throws Exception {
		tap(R.id.layout_children_info);
		ListView lv = (ListView) shadowOf((Application) app).getLatestPopupWindow().getContentView();
		StandIn.waitFor(() -> lv.getCount() == ConstantlymonitorActivity.listDevid.size());
		return lv;
	}

	/**
	 * Clicks every row whose text contains the name.
	 */
	void pick(String name) throws Exception {
		ListView lv = popup();
		for (int i = 0; i < lv.getCount(); i++)
			if (StandIn.describe(lv.getAdapter().getView(i, null, lv)).contains(name))
				lv.performItemClick(null, i, i);
	}

	// locate by HTTP: the command, then the poll 25 s later
	void locate(int n) throws Exception {
		click(R.id.n_g);
		idle(25);
		await(n);
	}

	TextSmsParams sms() throws Exception {
		StandIn.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/**
	 * Fires the SMS sent-intent with the given result code and then runs the main looper so the
	 * screen handles it.
	 */
	void sent(int code) throws Exception {
		sms().getSentIntent().send(app, code, null);
		idle(0);
	}

	String called() {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, i.getAction());
		// The dialed number, without the tel: scheme.
		return i.getData().getSchemeSpecificPart();
	}

	HttpAsyncCallBack cb() throws Exception {
		// Reads the private asyncInterface by reflection so that tests can feed it replies.
		Field f = ConstantlymonitorActivity.class.getDeclaredField("asyncInterface");
		f.setAccessible(true);
		return (HttpAsyncCallBack) f.get(a);
	}

	// a server answer as HttpUtils hands it over
	void reply(String op, int status, String body) throws Exception {
		cb().onGetResult(op, new CSSResult<Integer, String>(status, body));
		// idle(0) runs the posted work so the assertions see its effect.
		idle(0);
	}

	@Test
	public void mapLoadListsTheDevicesAndChoosesTheFirst() throws Exception {
		StandIn.signIn(app, A, PA); // b1000001 gets a head image on the server
		HttpUtils h = HttpUtils.newInstance(app);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 2, 1), "png", png);
		// The upload's second element is JSON whose r is the receipt; the device file written next
		// names that receipt, so the screen can download the head image.
		String r = new JSONObject(h.uploadFile(B1, "head_" + B1, "1", png.toByteArray())[1]).getString("r");
		h.syncToServer(B1, null, null, ("{\"name\":\"小明\",\"receipt\":\"" + r + "\"}").getBytes("UTF-8"), 1);
		AMapLocation phone = new AMapLocation("lbs");
		// A phone fix set before opening, which the map must use as its own location.
		LocationManagerProxy.getInstance(app).setFix(phone);
		ready();
		assertSame(phone, map.getMyLocation());
		assertEquals(List.of(B1, "b1000002", "a0000003"), ConstantlymonitorActivity.listDevid);
		FilePreferenceStoreUtil st = FilePreferenceStoreUtil.getInstance(app);
		assertTrue(st.isAdmin("b1000002") && !st.isAdmin("a0000003"));
		assertEquals(B1, DemoApplication.deviceId);
		assertEquals(B1, st.getCurrentDeviceId("zbx_" + A));
		assertTrue(screen().startsWith("小明"));
		// Waits for the image file, then for the title bar to show the 3-pixel-wide image.
		StandIn.waitFor(() -> new File(ConstantParams.imagePath + B1).exists());
		ImageView t = a.findViewById(R.id.titlebar_head);
		StandIn.waitFor(() -> ((BitmapDrawable) t.getDrawable()).getBitmap().getWidth() == 3);
		// After one more second on the looper, the bitmap shown must not have been recycled.
		idle(1);
		assertFalse(((BitmapDrawable) t.getDrawable()).getBitmap().isRecycled());
		ListView lv = popup();
		for (int i = 0; i < 3; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			String name = StandIn.describe(row);
			assertTrue("小明\n小红\n小刚\n".contains(name));
			ImageView head = row.findViewById(R.id.imageView1);
			// Only the row of the first watch's kid shows the 3-pixel head image.
			assertEquals(name.equals("小明\n"), ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 3);
		}
		assertEquals("13300000003", DemoApplication.getInstance().getProfile("a0000003").getTel());
		// The relation for a0000003 is stored only some time after the list loads, so the test
		// waits for it.
		StandIn.waitFor(() -> "舅舅".equals(st.getUserNDevRelation("zbx_" + A, "a0000003", null)));
		assertNotNull(DemoApplication.getInstance().getMemberMap().get("13700000001"));
	}

	@Test
	public void noDeviceOpensAddingOne() throws Exception {
		open("13800000003", "333333", null);
		StandIn.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(StartAddNewDevice.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("nodevice", false));
	}

	@Test
	public void wrongPasswordSignsOut() throws Exception {
		open(A, "000000", null);
		// A wrong password finishes the map, clears the stored username and opens the sign-in
		// screen with an error toast.
		StandIn.waitFor(a::isFinishing);
		assertEquals(SMS_RandLActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", FilePreferenceStoreUtil.getInstance(app).getUsername());
		assertEquals("用户名或密码出错！", toast());
	}

	@Test
	public void unreachableServerOffersARetry() throws Exception {
		api.stop();
		open(A, PA, null);
		StandIn.waitFor(() -> StandIn.describe(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(a.getString(R.string.server_error)));
		api.start();
		// Confirming the error dialog retries once the server is back, and the three watches load.
		ok();
		StandIn.waitFor(() -> ConstantlymonitorActivity.listDevid.size() == 3);
	}

	@Test
	public void switchingMovesToTheOtherWatchUnlessACommandRuns() throws Exception {
		ready();
		pick("小红");
		await(2);
		// The second watch's point: the camera moves to it and the first watch's marker is hidden.
		LatLng p = new LatLng(22.5502, 114.0632);
		assertEquals(p, last().getPosition());
		assertEquals(p, map.getCameraPosition().target);
		assertFalse(map.getMarkers().get(0).isVisible());
		assertTrue(screen().startsWith("小红"));
		// While a locate command runs, switching is refused and the current watch stays.
		click(R.id.n_g);
		pick("小明");
		assertEquals("设备正在执行, 无法切换设备", toast());
		assertEquals("b1000002", DemoApplication.deviceId);
	}

	@Test
	public void locateOverHttpShowsThePointAndDrawsTheLineWhenOn() throws Exception {
		ready();
		// Places the watch at the given point; the 25 s idle then fires the poll that fetches it.
		api.moveWatch(B1, 22.55, 114.06, 2, 100);
		click(R.id.n_g);
		assertEquals(View.VISIBLE, vis(R.id.progressBar1));
		idle(25);
		await(2);
		LatLng p = new LatLng(22.55, 114.06);
		assertEquals(p, last().getPosition());
		assertEquals(p, map.getCircles().get(0).getCenter());
		// For source 2 with range 100, both the circle and the info window show 50 m.
		assertEquals(50, map.getCircles().get(0).getRadius(), 0);
		assertTrue(screen().contains("北纬22.55000度东经114.06000度附近\n" + ConvertUtil.convertToHistory(System.currentTimeMillis())));
		assertTrue(screen().contains(" 85%\nWIFI定位\n精度50米"));
		assertEquals(View.GONE, vis(R.id.progressBar1));
		// One point draws no line; the next locate draws one through all three points.
		assertTrue(map.getPolylines().isEmpty());
		api.moveWatch(B1, 22.56, 114.07, 2, 100);
		locate(3);
		assertEquals(3, map.getPolylines().get(0).getPoints().size());
		// the switch turned off in the settings: no more lines
		a.getSharedPreferences("drawline", 0).edit().putBoolean("zbx_" + A + "line", false).commit();
		ctl.pause().resume();
		api.moveWatch(B1, 22.57, 114.08, 2, 100);
		locate(4);
		// The earlier line stays, but no new one is added.
		assertEquals(1, map.getPolylines().size());
	}

	@Test
	public void locateOverSmsWhenTheProfileSaysSo() throws Exception {
		// Locating by SMS is what this watch's profile calls for, and the stored device makes it
		// the current watch.
		ready("13800000002", "222222", "b1000006");
		tap(R.id.n_g);
		// ok() confirms the dialog before the SMS is sent.
		ok();
		TextSmsParams s = sms();
		assertEquals("13900000006", s.getDestinationAddress());
		assertTrue(s.getText().matches("normal_loc:normal_loc:[0-9a-f]+"));
		sent(Activity.RESULT_OK);
		assertEquals(a.getString(R.string.cmd_sent_success), toast());
		api.moveWatch("b1000006", 30.3, 120.2, 3, 50);
		// The ApiServer takes the SMS as the watch would, and the next poll finds the point.
		api.watchSms(s.getDestinationAddress(), s.getText());
		idle(25);
		await(2);
		assertEquals(new LatLng(30.3, 120.2), last().getPosition());
		// a failed send ends the command
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		tap(R.id.n_g);
		ok();
		// A failure result ends the command, with an error toast and the progress bar gone.
		sent(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertEquals("短信指令发送失败", toast());
		assertEquals(View.GONE, vis(R.id.progressBar1));
	}

	@Test
	public void emergencyLocationPollsThreeTimesOrGoesBySms() throws Exception {
		ready();
		click(R.id.f_g);
		assertEquals(View.VISIBLE, vis(R.id.progressBar3));
		click(R.id.n_g);
		// A normal locate during the emergency command is refused with the executing toast.
		assertEquals(a.getString(R.string.cmd_excuting), toast());
		// Each 21 s idle fires one poll and adds one point: the first command gives n 2 to 4 and a
		// second one, tapped at n 5, gives 5 to 7, so the last point is at 22 + 7/10 = 22.7.
		for (int n = 2; n <= 7; n++) {
			if (n == 5) // a second one polls three times too
				click(R.id.f_g);
			api.moveWatch(B1, 22 + n / 10.0, 114, 2, 10);
			idle(21);
			await(n);
		}
		assertEquals(new LatLng(22.7, 114), last().getPosition());
		assertEquals(View.GONE, vis(R.id.progressBar3));
		// an AnHui watch gets it by SMS
		pick("小刚");
		await(8);
		tap(R.id.f_g);
		ok();
		assertEquals("13300000003", sms().getDestinationAddress());
		assertTrue(sms().getText().startsWith("urgent_loc:urgent_loc:"));
	}

	@Test
	public void listeningDownloadsTheRecordingAndPlaysIt() throws Exception {
		ready();
		click(R.id.n_r);
		assertEquals("远程监听开始, 等待手表回复", toast());
		// The idles fire the listen command's polls; the screen then shows the success text, and
		// the WAV is named from the watch id and the token.
		idle(30);
		await(2);
		idle(10);
		String rec = a.getString(R.string.rec_success);
		StandIn.waitFor(() -> screen().contains(rec));
		String path = ConstantParams.recordPath + B1 + "_" + ConstantlymonitorActivity.server_token + ".wav";
		assertTrue(new File(path).length() > 0);
		// Robolectric's MediaPlayer needs media info registered for a path before it can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
		tap(R.id.play_record);
		assertTrue(AudioUtils.mediaplayer().isPlaying());
		// an AnHui watch is called instead
		pick("小刚");
		await(3);
		tap(R.id.n_r);
		ok();
		// This watch is phoned instead of being sent a listen command.
		assertEquals("13300000003", called());
	}

	@Test
	public void aRecordingBeforeAnyPointGoesToTheChat() throws Exception {
		api.moveWatch(B1, 0, 114, 2, 10); // no fix yet
		open(A, PA, null);
		StandIn.waitFor(() -> B1.equals(DemoApplication.deviceId));
		click(R.id.n_r);
		idle(40);
		// Taps locate repeatedly until it starts, since it stays refused while the listen command
		// runs.
		StandIn.waitFor(() -> {
			tap(R.id.n_g);
			return vis(R.id.progressBar1) == View.VISIBLE;
		});
		assertTrue(map.getMarkers().isEmpty());
		// With no point on the map, the recording is kept for the chat under its token instead.
		assertTrue(InteractiveBabyActivity.isExistTk(app, B1, "" + ConstantlymonitorActivity.server_token));
	}

	@Test
	public void anUrgentAckOffTheUiThreadEndsTheCommand() throws Exception {
		ready();
		click(R.id.f_g);
		HttpAsyncCallBack c = cb();
		// Delivers the ack from another thread and waits for it; the command must still end, which
		// frees locate.
		java.util.concurrent.CompletableFuture.runAsync(
				() -> c.onGetResult("urgent_loc", new CSSResult<Integer, String>(200, "{\"na\":\"1\"}"))).get();
		idle(0);
		assertEquals(View.GONE, vis(R.id.progressBar3));
		tap(R.id.n_g);
		assertEquals(View.VISIBLE, vis(R.id.progressBar1));
	}

	@Test
	public void theCallButtonCallsTheWatch() throws Exception {
		ready();
		// The call icon appears once the profile carrying the watch's number has loaded.
		StandIn.waitFor(() -> vis(R.id.ib_call) == View.VISIBLE);
		tap(R.id.ib_call);
		ok();
		assertEquals("13900000001", called());
	}

	@Test
	public void pushedPointsShowForTheCurrentWatchAndWaitForTheOther() throws Exception {
		ready();
		for (String id : new String[] { B1, "b1000002" }) {
			LocBean b = new LocBean();
			b.deviceid = id;
			b.latitude = id.equals(B1) ? 22.6 : 22.7;
			b.longitude = 114.1;
			b.from = 3;
			b.range = 100;
			b.timestamp = 1700000100;
			b.address = "学校" + id;
			b.battery = "30";
			DemoApplication.getInstance().locBeans.add(b);
		}
		// The broadcast makes the screen take the queued pushed points, and the queue is emptied.
		a.sendBroadcast(new Intent("com.constant"));
		idle(0);
		assertTrue(DemoApplication.getInstance().locBeans.isEmpty());
		Marker mine = map.getMarkers().get(1), other = map.getMarkers().get(2);
		assertEquals(new LatLng(22.6, 114.1), mine.getPosition());
		// The current watch's point opens its window, and the other watch's point stays hidden
		// until that watch is chosen.
		assertTrue(mine.isInfoWindowShown() && !other.isVisible());
		assertTrue(screen().contains("学校b1000001\n" + ConvertUtil.convertToT(1700000100) + "\n 30%"));
		pick("小红");
		await(4);
		assertTrue(other.isVisible() && !mine.isVisible());
	}

	@Test
	public void historyListsTodaysPoints() throws Exception {
		ready();
		locate(2);
		tap(R.id.i_setting);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(B1, i.getStringExtra("deviceID"));
		// History is opened for the current watch and today's date in yyyy-MM-dd form.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), i.getStringExtra("today"));
		ListView lv = Robolectric.buildActivity(HistoryActivity.class, i).setup().get().findViewById(R.id.history_list);
		assertEquals(1, lv.getCount());
		assertTrue(StandIn.describe(lv.getAdapter().getView(0, null, lv)).contains("北纬22.54038度东经114.06301度附近"));
	}

	@Test
	public void backTwiceLeavesTheApp() throws Exception {
		StandIn.signIn(app, A, PA);
		MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
		main.findViewById(R.id.btn_main_map).performClick();
		a = Robolectric.buildActivity(ConstantlymonitorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back only warns; the second one finishes both the map and the main page.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(a.getString(R.string.press_again_to_quit_app), toast());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(a.isFinishing() && main.isFinishing());
	}

	/* ********** rules ********** */

	@Test
	public void toast2userToastsByKey() throws Exception {
		ready();
		// Each failing command reply shows its own toast, and a record reply also stores its tk as
		// server_token.
		reply("normal_loc", 500, null);
		assertEquals(a.getString(R.string.cmd_loc_fail), toast());
		reply("record", 200, "{\"na\":\"0\",\"tk\":7}");
		assertEquals("远程监听开始, 等待手表回复", toast());
		assertEquals(7, ConstantlymonitorActivity.server_token);
		reply("gps_loc", 404, null);
		assertEquals(a.getString(R.string.get_loc_fail), toast());
		// none for a recording poll, a 401 or a location that came
		int n = ShadowToast.shownToastCount();
		reply("record_manifest", 404, null);
		reply("urgent_loc", 401, null);
		reply("gps_loc", 200, "{\"latitude\":22.6,\"longitude\":114.1}");
		assertEquals(n, ShadowToast.shownToastCount());
	}

	@Test
	public void parsLocationDefaultsAndTheInfoWindowsBatteryAndRange() throws Exception {
		ready();
		reply("gps_loc", 200, "{\"latitude\":22.6,\"longitude\":114.1}");
		await(2);
		// GPS by default (so corrected), 10 m, full battery; none at 0
		assertNotEquals(new LatLng(22.6, 114.1), last().getPosition());
		assertEquals(R.drawable.info1, last().getIcon().getResourceId());
		assertTrue(screen().contains(" 100%\nGPS定位\n精度10米"));
		// A zero latitude, a zero longitude and a body that is not JSON each add no marker, so two
		// remain.
		reply("gps_loc", 200, "{\"latitude\":0,\"longitude\":114.1,\"from\":2}");
		reply("gps_loc", 200, "{\"latitude\":22.6,\"longitude\":0,\"from\":2}");
		reply("gps_loc", 200, "not json");
		assertEquals(2, map.getMarkers().size());
		// Pairs of battery level and icon number: 91 gives 5, 90 and 70 give 4, 69 and 40 give 3,
		// 39 and 20 give 2, and 19 gives 1, so the steps fall at 91, 70, 40 and 20.
		int[] c = { 91, 5, 90, 4, 70, 4, 69, 3, 40, 3, 39, 2, 20, 2, 19, 1 };
		for (int i = 0; i < c.length; i += 2) {
			reply("gps_loc", 200, "{\"latitude\":22.6,\"longitude\":114.1,\"from\":2,\"range\":437,\"battery\":" + c[i] + "}");
			idle(0);
			ImageView bat = a.findViewById(R.id.img_battery);
			assertEquals(a.getResources().getIdentifier("ic_marker_battery" + c[i + 1], "drawable", a.getPackageName()),
					shadowOf(bat.getDrawable()).getCreatedFromResId());
			// Source 2 with range 437 shows 210 m each time.
			assertTrue(screen().contains("精度210米"));
		}
		reply("gps_loc", 200, "{\"latitude\":22.6,\"longitude\":114.1,\"from\":4,\"range\":100}");
		idle(0);
		// Source 4 with range 100 shows 500 m, and the circle uses the same radius.
		assertTrue(screen().contains("精度500米"));
		assertEquals(500, map.getCircles().get(0).getRadius(), 0);
	}

	@Test
	public void callIconOnlyForElevenDigitsAndNotPt33OrAnHui() throws Exception {
		ready();
		Method m = ConstantlymonitorActivity.class.getDeclaredMethod("judgeShowCallIcon", String.class, String.class, String.class);
		m.setAccessible(true);
		// Triples of device id, number and expected visibility, where 0 is VISIBLE and 8 is GONE.
		// Only b1000001 with an eleven-digit number shows the icon. An id starting with 33, the
		// a0000003 watch, ten or twelve digits, an empty number and null all hide it.
		String[] c = { B1, "13900000001", "0", "33000001", "13900000001", "8", "a0000003", "13300000003", "8",
				B1, "1390000000", "8", B1, "139000000011", "8", B1, "", "8", B1, null, "8" };
		for (int i = 0; i < c.length; i += 3) {
			m.invoke(a, "test", c[i], c[i + 1]);
			// The number is the assertion message, so a failure names its case.
			assertEquals(c[i + 1], Integer.parseInt(c[i + 2]), vis(R.id.ib_call));
		}
	}

	@Test
	public void theStoredDeviceIsKeptOnlyWhileListed() throws Exception {
		ready(A, PA, "b1000002");
		assertEquals("b1000002", DemoApplication.deviceId);
		// A stored watch that is not in the list is replaced by the first listed one, and the
		// stored choice is updated to match.
		ready(A, PA, "b9999999");
		assertEquals(B1, DemoApplication.deviceId);
		assertEquals(B1, FilePreferenceStoreUtil.getInstance(app).getCurrentDeviceId("zbx_" + A));
	}
}
