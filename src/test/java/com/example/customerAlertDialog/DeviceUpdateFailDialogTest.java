/*
 * Shows the device-list failure dialog and taps retry. It checks that the dialog closes and that a
 * device-list request by the signed-in account reaches the ApiServer and gets 200.
 */
package com.example.customerAlertDialog;

import static org.junit.Assert.*;

import android.app.Activity;

import com.custom.util.HttpUtils;
import com.renletor.kidproject.R;
import com.renletor.kidproject.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceUpdateFailDialogTest {

	@Test
	public void retryClosesAndAsksForTheDeviceListAgain() throws Exception {
		ApiServer api = StandIn.api();
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		StandIn.signIn(a, "13800000001", "111111");
		// No callback is registered, so the test checks the ApiServer log rather than a result.
		HttpUtils.newInstance(a).registerCallBack(null);
		DeviceUpdateFailDialog d = new DeviceUpdateFailDialog(a);
		d.show();
		d.findViewById(R.id.btn_getDevice_again).performClick();
		assertFalse(d.isShowing());
		StandIn.waitFor(() -> api.log().stream().anyMatch(l -> l.startsWith("GET /devices zbx_13800000001 -> 200")));
	}
}
