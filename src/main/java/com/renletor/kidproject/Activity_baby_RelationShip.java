package com.renletor.kidproject;

import android.content.Intent;
import android.os.Bundle;

import com.custom.util.FilePreferenceStoreUtil;
import com.example.push.DemoApplication;
import com.example.secondbracelet.activity.MainPage;

/**
 * Sets this account's relation to the child right after binding or following a watch, as the
 * watch's own relation page does; closing it (once the relation is set, or by back) goes on to
 * the main page. Extras: "simcode" (the watch's SIM number when known), "hadBond", "account".
 */
public class Activity_baby_RelationShip extends Activity_ManageBaby_RelationShip {

	/** Receives a relation the user typed (DialogAtyRelation). */
	public interface BabyRelationInterface {
		void onRelationSet(String relation);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String simCode = getIntent().getStringExtra("simcode");
		if (simCode != null && !"".equals(simCode)) {
			DemoApplication.simCode = simCode;
			FilePreferenceStoreUtil.getInstance(this).StoreDeviceSimCode(DemoApplication.deviceId, simCode);
		}
	}

	@Override
	public void finish() {
		startActivity(new Intent(this, MainPage.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		super.finish();
	}
}
