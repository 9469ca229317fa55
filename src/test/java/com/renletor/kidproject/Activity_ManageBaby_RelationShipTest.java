/*
 * Drives the relation page that opens from the watch-management screen, under Robolectric, against
 * the API server that StandIn.api() resets for each test. open() signs in the admin account and
 * sets the app-wide device id. It then builds ManageBabyActivity, waits until its relation row
 * shows the seeded relation, clicks that row and returns the activity that click started. The
 * tests check three things: a chosen relation reaches the server's watch record, a page destroyed
 * mid-request closes its dialog, and the typed-relation length rule holds.
 */
package com.renletor.kidproject;

import static com.example.secondbracelet.activity.ActiveDeviceByIdActivityTest.next;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.push.DemoApplication;
import com.example.secondbracelet.activity.ActiveDeviceByIdActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class Activity_ManageBaby_RelationShipTest {
	/**
	 * Kept as a field so shown() and the tests can still read the management screen, and drive its
	 * lifecycle, after open() returns.
	 */
	private ActivityController<ManageBabyActivity> manage;

	/** 13800000001 opens the relation row on the watch's page, which shows 爸爸. */
	private Activity open() throws Exception {
		// next() and typeTooLongThenTen read this shared handle, so it has to be set before any
		// screen starts making requests.
		ActiveDeviceByIdActivityTest.api = StandIn.api();
		StandIn.signIn(RuntimeEnvironment.getApplication(), "13800000001", "111111");
		DemoApplication.deviceId = "b1000001";
		manage = Robolectric.buildActivity(ManageBabyActivity.class).setup();
		// Waiting for the seeded relation means the screen's fetch has already answered, so the
		// click opens the page with that value.
		StandIn.waitFor(() -> "爸爸".equals(shown()));
		manage.get().findViewById(R.id.managebaby_monitor_layout).performClick();
		return next(manage.get(), Activity_ManageBaby_RelationShip.class);
	}

	private String shown() {
		return ((TextView) manage.get().findViewById(R.id.managebaby_tv_monitorpepole)).getText().toString();
	}

	@Test
	public void changesFatherToMotherFromTheWatchsPage() throws Exception {
		Activity r = open();
		assertTrue(((CheckBox) r.findViewById(R.id.cb_relation_father)).isChecked());
		r.findViewById(R.id.baby_mother_btn).performClick();
		StandIn.waitFor(r::isFinishing);
		assertTrue(ActiveDeviceByIdActivityTest.api.watchJson("b1000001").contains("\"zbx_13800000001\":\"妈妈\""));
		// The new relation is only checked after a pause and resume of the management screen.
		manage.pause().resume();
		assertEquals("妈妈", shown());
	}

	@Test
	public void leavingDuringAFailedUploadClosesItsDialogAndIgnoresTheResult() throws Exception {
		open();
		ApiServer api = ActiveDeviceByIdActivityTest.api;
		// A second relation page is built directly, so the dialog and the destroy belong to a page
		// this test controls.
		ActivityController<Activity_ManageBaby_RelationShip> c = Robolectric.buildActivity(Activity_ManageBaby_RelationShip.class).setup();
		api.refuse(1);
		ShadowToast.reset();
		// The dialog is checked inside the block, before any answer can be handled.
		synchronized (api) { // the stand-in answers once the screen is gone
			c.get().findViewById(R.id.baby_mother_btn).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			c.pause().stop().destroy();
			assertFalse(d.isShowing());
		}
		// Waits until the /alias request has been logged. The sleep then gives its answer time to
		// be posted, and draining the main looper runs it. After ShadowToast.reset(), a null toast
		// means the destroyed page reported nothing.
		StandIn.waitFor(() -> api.log().toString().contains("/alias"));
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTypedRelationOfMoreThanTenCharactersIsRefused() throws Exception {
		assertTrue(Activity_baby_RelationShipTest.typeTooLongThenTen(open()));
	}
}
