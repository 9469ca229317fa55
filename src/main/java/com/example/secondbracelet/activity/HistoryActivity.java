/*
 * Takes a device id and a day from the intent and turns the day into a range of seconds: it starts
 * at midnight in the default time zone and is 24 hours long. It queries loc_his_table for that
 * device within the range. Each point is shown as a time, marked when it belongs to a recording,
 * and an address in a two-line list, with an empty view when nothing matches.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.belratro.db.SQLiteDBHelper;
import com.custom.util.ConvertUtil;
import com.renletor.kidproject.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The points of one device ("deviceID") on one day ("today", yyyy-MM-dd) that the map screen
 * stored in loc_his_table: time and address per row.
 */
public class HistoryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		ImageView back = (ImageView) findViewById(R.id.titlebar_back);
		title.setText(R.string.history);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String deviceID = getIntent().getStringExtra("deviceID");
		String today = getIntent().getStringExtra("today");
		ListView list = (ListView) findViewById(R.id.history_list);
		// The empty view also shows when the day text fails to parse, since queryDay then returns
		// no rows.
		list.setEmptyView(findViewById(R.id.history_empty));
		ArrayList<HashMap<String, String>> rows = queryDay(deviceID, today);
		list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "time", "addr" }, new int[] { android.R.id.text1,
						android.R.id.text2 }));
	}

	/** The day's rows, oldest first; the stored timestamps are seconds. */
	private ArrayList<HashMap<String, String>> queryDay(String deviceID, String day) {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		long start;
		try {
			// Midnight of the day in the default time zone, in seconds: a parse giving 86,400,000
			// ms yields start 86400 and an end bound of 172800.
			start = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(day).getTime() / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
			return rows;
		}
		// The end bound is exclusive, so a point stamped exactly at the next midnight belongs to
		// the next day; points with the same ts are ordered by id.
		Cursor c = SQLiteDBHelper.getInstance(this).rawQuery(
				"select ts, addr, fn from loc_his_table where did = ? and ts >= ? and ts < ?"
						+ " order by ts, id",
				new String[] { deviceID, String.valueOf(start),
						String.valueOf(start + 24 * 60 * 60) });
		try {
			while (c.moveToNext()) {
				HashMap<String, String> row = new HashMap<String, String>();
				String time = ConvertUtil.convertToT(c.getLong(0));
				// a row of a recording is marked as such
				if (!c.isNull(2)) {
					time += getString(R.string.history_record);
				}
				row.put("time", time);
				// A null address shows the history_no_addr text rather than a blank second line.
				row.put("addr", c.isNull(1) ? getString(R.string.history_no_addr) : c.getString(1));
				rows.add(row);
			}
		} finally {
			c.close();
		}
		return rows;
	}
}
