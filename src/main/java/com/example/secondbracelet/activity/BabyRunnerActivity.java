/*
 * Reads the current watch's daily step rows through BabyRunDBManager, formats each as day and
 * steps with more_run_row, and hands the list to SafeZoneList.initRows, which draws the shared
 * title bar, list and empty text.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.os.Bundle;

import com.belratro.db.BabyRunDBManager;
import com.example.push.DemoApplication;
import com.renletor.kidproject.R;

import java.util.ArrayList;

/**
 * The steps the current watch counted per day, from run_table.
 */
public class BabyRunnerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rows);
		ArrayList<String> rows = new ArrayList<String>();
		for (BabyRunDBManager.RunRow row : BabyRunDBManager.getInstance(this).query(DemoApplication.deviceId))
			rows.add(getString(R.string.more_run_row, row.day, row.steps));
		SafeZoneList.initRows(this, R.string.more_baby_run, R.string.more_baby_run_none, rows);
	}
}
