package com.custom.util;

import android.content.ContentValues;
import android.content.Context;

import com.belratro.db.SQLiteDBHelper;
import com.example.push.DemoApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps each located point and recording of the map screen as a row of loc_his_table, which the
 * history screen lists.
 */
public class StoreMonitorLog {
	private static StoreMonitorLog instance;
	private Context context;

	public static synchronized StoreMonitorLog getInstance(Context context) {
		if (instance == null)
			instance = new StoreMonitorLog();
		instance.context = context.getApplicationContext();
		return instance;
	}

	/**
	 * Stores the point of the first location reply in locations, for pid (null: the current
	 * device), with the command's token and op; nothing when there is no location.
	 */
	public void storeLocationDataToRemoteMonitor(String pid, long token, long ts, String addr,
			String op, String fn, String receipt, boolean isstart, boolean isEmergency,
			JSONArray locations, CMD_TYPE cmd) {
		if (locations == null || locations.length() == 0)
			return;
		JSONObject loc = locations.optJSONObject(0);
		ContentValues v = new ContentValues();
		v.put("did", pid != null ? pid : DemoApplication.deviceId);
		v.put("ts", ts);
		v.put("latitude", loc.optDouble("latitude", 0));
		v.put("longitude", loc.optDouble("longitude", 0));
		v.put("addr", addr);
		v.put("op", op);
		v.put("fn", fn);
		v.put("receipt", receipt);
		v.put("token", token);
		v.put("cmd", cmd.name());
		SQLiteDBHelper.getInstance(context).insert("loc_his_table", v);
	}
}
