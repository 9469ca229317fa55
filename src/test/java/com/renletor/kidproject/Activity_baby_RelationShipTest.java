/*
 * Holds the typed-relation check shared by both relation pages and runs it on the page reached
 * right after binding a watch. type() goes through the "other" dialog. typeTooLongThenTen()
 * records how long the server log is, so it only searches requests made after that point. The
 * eleven-character entry must show the error toast, leave the page open and add no /alias request.
 * Only the ten-character entry is then saved to the watch record.
 */
package com.renletor.kidproject;

import static com.example.secondbracelet.activity.ActiveDeviceByIdActivityTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.example.secondbracelet.activity.MainPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Activity_baby_RelationShipTest {

	/** Taps "other", types the relation and confirms. */
	static void type(Activity r, String relation) {
		r.findViewById(R.id.complete).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialog_edit_one)).setText(relation);
		d.findViewById(R.id.dialog_positive).performClick();
	}

	/** Types a relation too long, then one just short enough; true when only the second is sent. */
	static boolean typeTooLongThenTen(Activity r) throws Exception {
		int n = api.log().size();
		type(r, "一二三四五六七八九十一");
		assertEquals("您输入的关系太长了，请重输！", ShadowToast.getTextOfLatestToast());
		assertFalse(r.isFinishing() || api.log().subList(n, api.log().size()).toString().contains("/alias"));
		type(r, "一二三四五六七八九十");
		StandIn.waitFor(r::isFinishing);
		return api.watchJson("b1000001").contains("\"zbx_13800000001\":\"一二三四五六七八九十\"");
	}

	@Test
	public void aTypedRelationAfterBindingThenTheMainPage() throws Exception {
		Activity a = open("13800000001", "111111");
		bind(a, "b1000001", "12345678");
		// open(), bind() and next() come from ActiveDeviceByIdActivityTest; after the relation is
		// saved, MainPage must follow.
		Activity r = next(a, Activity_baby_RelationShip.class);
		assertTrue(typeTooLongThenTen(r));
		next(r, MainPage.class);
	}
}
