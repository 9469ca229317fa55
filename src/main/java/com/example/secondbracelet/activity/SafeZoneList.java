/*
 * Queries safe_zone_table for the current watch and formats each row as alias, address and integer
 * radius. The rows go to initRows, which BabyRunnerActivity also uses for its step list.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belratro.db.SQLiteDBHelper;
import com.example.push.DemoApplication;
import com.renletor.kidproject.R;

import java.util.ArrayList;

/**
 * The current watch's safe zones as kept in safe_zone_table: alias, address and radius.
 */
public class SafeZoneList extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rows);
		initRows(this, R.string.more_safe_zone, R.string.more_safe_zone_none, query());
	}

	private ArrayList<String> query() {
		ArrayList<String> rows = new ArrayList<String>();
		// No ORDER BY is given, so the rows come in the order the database returns them.
		Cursor c = SQLiteDBHelper.getInstance(this).rawQuery(
				"select alias, addr, radius from safe_zone_table where id_device = ?",
				new String[] { DemoApplication.deviceId });
		while (c.moveToNext())
			rows.add(getString(R.string.more_safe_zone_row, c.getString(0), c.getString(1), c.getInt(2)));
		c.close();
		return rows;
	}

	/** Fills activity_rows: the title with back, the rows, or the empty text when none. */
	static void initRows(final Activity activity, int title, int empty, ArrayList<String> rows) {
		View titleBar = activity.findViewById(R.id.titleBar_rows);
		((TextView) titleBar.findViewById(R.id.titlebar_title)).setText(title);
		titleBar.findViewById(R.id.titlebar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		ListView list = (ListView) activity.findViewById(R.id.lv_rows);
		TextView tvEmpty = (TextView) activity.findViewById(R.id.tv_rows_empty);
		tvEmpty.setText(empty);
		// setEmptyView makes the list show tv_rows_empty whenever rows is empty, so an empty query
		// needs no extra check.
		list.setEmptyView(tvEmpty);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
	}
}
