/*
 * Drives SystemSetting together with LokerSettingActivity and checks the stored preferences by
 * reopening the settings screen. lock() clicks the switch and builds the lock screen from the
 * intent it started. draw() feeds one touch sequence to the pattern view. If the lock screen then
 * finishes, draw() passes its result back to SystemSetting and reports the toast, result code,
 * extras and switch state.
 */
package com.renletor.kidproject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.view.*;
import android.widget.CheckBox;

import com.custom.util.FilePreferenceStoreUtil;
import com.example.push.DemoApplication;
import com.fenleto.SMS_RandLActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

/** System settings: the gesture lock drawn on LokerSettingActivity, the track line, signing out. */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private SystemSetting s;
	private CheckBox cb;

	@Before
	public void setUp() throws Exception {
		StandIn.api();
		StandIn.signIn(ctx, "13800000001", "111111");
		open();
	}

	private void open() {
		s = Robolectric.buildActivity(SystemSetting.class).setup().get();
		cb = s.findViewById(R.id.cb_lock);
	}

	/** Clicks the lock switch: the lock screen opens, told the switch's state, with its prompt. */
	private Activity lock(boolean on, String prompt) {
		cb.performClick();
		Intent i = shadowOf(s).getNextStartedActivity();
		// The default is !on, so a missing extra fails the check.
		assertEquals(on, i.getBooleanExtra("isChecked", !on));
		Activity a = Robolectric.buildActivity(LokerSettingActivity.class, i).setup().get();
		assertEquals(prompt + "\n", StandIn.describe(a.getWindow().getDecorView()));
		return a;
	}

	/** Draws the pattern over the 3x3 points: the toast, and once the screen closes, its result. */
	private String draw(Activity a, String pattern) {
		View v = a.findViewById(R.id.mLocusPassWordView);
		// c is a third of the shorter side. Point k from 0 to 8 sits at column k%3 and row k/3,
		// offset from the centre by c*(column-1) and c*(row-1); e.g. k=5 lands at centre + (c, 0).
		float c = Math.min(v.getWidth(), v.getHeight()) / 3f;
		for (int i = 0; i <= pattern.length(); i++) {
			// The loop runs length+1 times: action 0 (down) at the first point, 2 (move) at the
			// middle points, and 1 (up) at the last point again. E.g. "0124" gives down 0, move 1,
			// 2, 4, up 4.
			int k = pattern.charAt(Math.min(i, pattern.length() - 1)) - '0';
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? 0 : i < pattern.length() ? 2 : 1,
					v.getWidth() / 2 + c * (k % 3 - 1), v.getHeight() / 2 + c * (k / 3 - 1), 0));
		}
		String r = ShadowToast.getTextOfLatestToast();
		if (!a.isFinishing())
			return r;
		Intent d = shadowOf(a).getResultIntent();
		// The result goes back under a fresh intent for LokerSettingActivity, as if the request
		// had returned.
		shadowOf(s).receiveResult(new Intent(s, LokerSettingActivity.class), shadowOf(a).getResultCode(), d);
		return r + " " + shadowOf(a).getResultCode() + " " + d.getExtras() + " " + cb.isChecked();
	}

	@Test
	public void gestureLockIsSetThenClearedWithDrawnPatterns() {
		Activity l = lock(true, "设置手势密码");
		assertEquals("请再次确认您的图形", draw(l, "0124"));
		// Two points are refused and drawing starts over, so the next pattern counts as a new
		// first pattern.
		assertEquals("密码至少四个点", draw(l, "01")); // starts again
		assertEquals("请再次确认您的图形", draw(l, "0125"));
		assertEquals("两次密码不同", draw(l, "0124"));
		assertEquals("请再次确认您的图形", draw(l, "0124"));
		// Two matching patterns finish with code 19 and setsec=true, and the switch ends checked.
		assertEquals("图形锁已开启 19 Bundle[{setsec=true}] true", draw(l, "0124"));
		open();
		l = lock(false, "请输入正确的手势密码");
		// Four wrong patterns only toast. The fifth closes the screen with code 18 and
		// clearsec=true, and the lock stays on.
		for (int i = 0; i < 4; i++)
			assertEquals("输入图形锁错误", draw(l, "0125"));
		assertEquals("连续5次错误，关闭图形锁失败 18 Bundle[{clearsec=true}] true", draw(l, "0125"));
		l = lock(false, "请输入正确的手势密码");
		// Leaving with back gives code 20, and the switch stays checked.
		l.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(20, shadowOf(l).getResultCode());
		shadowOf(s).receiveResult(new Intent(s, LokerSettingActivity.class), 20, null);
		assertTrue(cb.isChecked());
		l = lock(false, "请输入正确的手势密码");
		// One wrong attempt is followed by the right pattern, which clears the lock with
		// clearsec=false; the switch is still off after reopening.
		draw(l, "0125");
		assertEquals("图形锁已关闭 18 Bundle[{clearsec=false}] false", draw(l, "0124"));
		open();
		assertFalse(cb.isChecked());
	}

	@Test
	public void trackLineIsPerUserAndSignOut() {
		s.findViewById(R.id.cb_drawline).performClick();
		// The track-line flag is stored under the account name plus "line", so another user still
		// sees the default.
		assertFalse(ctx.getSharedPreferences("drawline", 0).getBoolean("zbx_13800000001line", true));
		StandIn.signIn(ctx, "13800000002", "222222");
		open();
		assertTrue(((CheckBox) s.findViewById(R.id.cb_drawline)).isChecked());
		DemoApplication.deviceId = "b1000001";
		// Signing out opens SMS_RandLActivity, closes the settings screen and leaves both the
		// username and the device id empty.
		s.findViewById(R.id.btn_logout).performClick();
		assertEquals(SMS_RandLActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.isFinishing());
		assertEquals("|", FilePreferenceStoreUtil.getInstance(ctx).getUsername() + "|" + DemoApplication.deviceId);
	}
}
