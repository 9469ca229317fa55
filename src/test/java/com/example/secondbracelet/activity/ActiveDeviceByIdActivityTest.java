/*
 * Walks the add-watch flow from the no-device screen to binding by ID and code. It checks the
 * toast or dialog each case gives, what the ApiServer stores for the watch and which screen is
 * started next. open(), next(), bind() and dialog() are public and static so other tests can reuse
 * the flow, and api holds the server from the last open(). bind() resets the toast record before
 * each tap, so a toast from an earlier attempt is never read as the answer to this one.
 */
package com.example.secondbracelet.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.example.customerAlertDialog.AlertDialog_EnterMessage;
import com.example.customerAlertDialog.AlertDialog_InsertWatchNum;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.renletor.kidproject.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ActiveDeviceByIdActivityTest {
	/**
	 * Set by open(); it is static because the helpers are static, and the tests read its log and
	 * watch JSON.
	 */
	public static ApiServer api;

	// a test ends only when the app's replies have arrived, so none reaches a later test's screen
	@After
	public void down() throws Exception {
		StandIn.settle();
	}

	/** Signs in, opens adding a watch as the map does with none, and goes on to binding by ID. */
	public static Activity open(String phone, String pwd) throws Exception {
		api = StandIn.api();
		StandIn.signIn(RuntimeEnvironment.getApplication(), phone, pwd);
		// Empties the shared watch list so that the full-list check counts only what a test adds.
		ConstantlymonitorActivity.listDevid.clear();
		Activity start = Robolectric.buildActivity(StartAddNewDevice.class,
				new Intent().putExtra("nodevice", true)).setup().get();
		assertTrue(StandIn.describe(start.getWindow().getDecorView()).contains("还没有绑定手表"));
		start.findViewById(R.id.btn_add_device).performClick();
		return next(start, ActiveDeviceByIdActivity.class);
	}

	/** The screen that a started. */
	public static <T extends Activity> T next(Activity a, Class<T> c) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		// Builds and runs the started screen with the same intent, so its extras reach that
		// screen.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Types ID and code, taps bind and waits for a toast or a dialog. */
	public static String bind(Activity a, String id, String code) throws Exception {
		ShadowToast.reset();
		((EditText) a.findViewById(R.id.edit_pid)).setText(id);
		((EditText) a.findViewById(R.id.edit_akey)).setText(code);
		a.findViewById(R.id.btn_nr_ms).performClick();
		// Ends on either a toast or a dialog; for a dialog the result is null, which the tests
		// assert before reading dialog().
		StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || dialog() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The app's dialog showing, if any. */
	public static AlertDialog_Message dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only an AlertDialog_Message that is showing counts, so a closed one from an earlier step
		// gives null.
		return d instanceof AlertDialog_Message && d.isShowing() ? (AlertDialog_Message) d : null;
	}

	@Test
	public void aNewAccountBindsAWatchWithNoAdminAndSeesItOnTheMap() throws Exception {
		Activity a = open("13800000003", "333333");
		assertEquals("绑定成功", bind(a, "b1000005", "56781234"));
		// A bind finishes both this screen and the start screen, reached through its static
		// instance.
		assertTrue(a.isFinishing() && StartAddNewDevice.instance.isFinishing());
		assertTrue(api.watchJson("b1000005").contains("\"admin\":\"zbx_13800000003\""));
		Activity r = next(a, Activity_baby_RelationShip.class);
		r.findViewById(R.id.btn_baby_father).performClick();
		StandIn.waitFor(r::isFinishing);
		assertTrue(api.watchJson("b1000005").contains("\"zbx_13800000003\":\"爸爸\""));
		Activity main = next(r, MainPage.class);
		main.findViewById(R.id.btn_main_map).performClick();
		next(main, ConstantlymonitorActivity.class);
		StandIn.waitFor(() -> ConstantlymonitorActivity.listDevid.contains("b1000005"));
	}

	@Test
	public void refusesBadInputAFullListAndUnknownWatches() throws Exception {
		Activity a = open("13800000003", "333333");
		// Log size before the checks; the input and full-list refusals must add no /iot request,
		// which is checked once they are done.
		int n = api.log().size();
		assertEquals("设备ID应为8位数", bind(a, "b100000", "56781234"));
		assertEquals("安全码应为位8位数", bind(a, "b1000005", "5678123"));
		for (int i = 0; i < 6; i++)
			ConstantlymonitorActivity.listDevid.add("b100000" + i);
		assertEquals("设备列表已满", bind(a, "b1000005", "56781234"));
		ConstantlymonitorActivity.listDevid.clear();
		assertFalse(api.log().subList(n, api.log().size()).toString().contains("/iot"));
		assertEquals("输入的参数有误", bind(a, "b9999999", "56781234"));
		assertEquals("输入的参数有误", bind(a, "b1000005", "12345678"));
		api.refuse(1); // no answer: the wait ends
		// When the server refuses one reply, the bind fails instead of hanging, and no dialog is
		// left showing.
		assertEquals("绑定失败", bind(a, "b1000005", "56781234"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		a.findViewById(R.id.helpIv).performClick();
		assertTrue(StandIn.describe(next(a, HelpActivity.class).getWindow().getDecorView()).contains("安全码"));
	}

	@Test
	public void eachBindStateLeadsOn() throws Exception {
		// already bound by this account
		Activity a = open("13800000001", "111111");
		assertEquals("您已绑定该手表", bind(a, "b1000001", "12345678"));
		// The hadBond extra is passed to the next screen.
		assertEquals("hadBond", shadowOf(a).getNextStartedActivity().getStringExtra("hadBond"));
		// an IoT watch asks for its SIM number first, then binds
		a = open("13800000003", "333333");
		// A null result means no toast came and the SIM-number dialog was shown instead.
		assertNull(bind(a, "c7000004", "45678123"));
		AlertDialog_Message d = dialog();
		assertTrue(d instanceof AlertDialog_InsertWatchNum);
		((EditText) d.findViewById(R.id.dialog_edit_one)).setText("13900000004");
		d.findViewById(R.id.dialog_positive).performClick();
		StandIn.waitFor(a::isFinishing);
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		// The SIM number typed into the dialog is passed on as simcode and stored for the watch.
		assertEquals("13900000004", shadowOf(a).getNextStartedActivity().getStringExtra("simcode"));
		String w = api.watchJson("c7000004");
		assertTrue(w.contains("\"admin\":\"zbx_13800000003\"") && w.contains("\"sim\":\"13900000004\""));
		// another admin: a follow request, here from an account that follows it already
		a = open("13800000001", "111111");
		// This watch has another admin, so a follow-message dialog comes up, and confirming it
		// gives the already-following toast.
		assertNull(bind(a, "a0000003", "34567812"));
		assertTrue(dialog() instanceof AlertDialog_EnterMessage);
		dialog().findViewById(R.id.dialog_positive).performClick();
		StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("你已关注该设备", ShadowToast.getTextOfLatestToast());
	}
}
