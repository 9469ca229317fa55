/*
 * Holds one watch's data and moves it between two forms: the server's JSON device file and a row
 * of device_table. A Device is made only through Builder, which takes the context and id up front;
 * the other fields are optional. unpackDeviceFile and query each fill a Builder from their source,
 * while packDeviceFile and values() turn the fields back into JSON or column values. All database
 * access goes through the SQLiteDBHelper singleton, so the context only serves to reach it.
 */
package com.belratro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What is known of one watch: the kid's name, grade and birthday, its SIM number and QR code,
 * the receipt of its head image and its admin account. The server keeps it as the device file
 * (JSON, see packDeviceFile); the app keeps it as a row of device_table.
 */
public class Device {
	private final Context context;
	private final String devId;
	/**
	 * These fields match device_table's columns and the device file's keys; no setter is shown, so
	 * they keep their built values.
	 */
	private String nameOfKid, grade, birthday, simCode, qrCode, receipt, admin;
	private int modeType;

	private Device(Builder b) {
		context = b.context;
		devId = b.devId;
		nameOfKid = b.nameOfKid;
		grade = b.grade;
		birthday = b.birthday;
		simCode = b.simCode;
		qrCode = b.qrCode;
		receipt = b.receipt;
		admin = b.admin;
		modeType = b.modeType;
	}

	public static class Builder {
		private final Context context;
		private final String devId;
		private String nameOfKid, grade, birthday, simCode, qrCode, receipt, admin;
		private int modeType;

		/**
		 * Fields never set stay null, and modeType stays 0.
		 */
		public Builder(Context context, String devId) {
			this.context = context;
			this.devId = devId;
		}

		public Builder nameOfKid(String v) { nameOfKid = v; return this; }
		public Builder grade(String v) { grade = v; return this; }
		public Builder birthday(String v) { birthday = v; return this; }
		public Builder simCode(String v) { simCode = v; return this; }
		public Builder qrCode(String v) { qrCode = v; return this; }
		public Builder receipt(String v) { receipt = v; return this; }
		public Builder admin(String v) { admin = v; return this; }
		public Builder modeType(int v) { modeType = v; return this; }

		public Device build() {
			return new Device(this);
		}
	}

	/** The device file as the server keeps it. */
	public String packDeviceFile() {
		JSONObject o = new JSONObject();
		try {
			// Android's JSONObject.put drops the key when the value is null, so unset fields are
			// left out of the file rather than written as null.
			o.put("id", devId).put("name", nameOfKid).put("grade", grade).put("birthday", birthday)
					.put("sim", simCode).put("qr", qrCode).put("receipt", receipt)
					.put("admin", admin).put("mode", modeType);
		} catch (JSONException e) {
			// On a failure, the keys put so far are still packed by the return below.
			e.printStackTrace();
		}
		return o.toString();
	}

	/** The device read from a device file; null when the file is not one. */
	public static Device unpackDeviceFile(Context context, String devId, String file) {
		try {
			// The id comes from the caller; the file's own "id" key is not read.
			JSONObject o = new JSONObject(file);
			// A missing or non-numeric "mode" gives 0 through optInt.
			return new Builder(context, devId).nameOfKid(opt(o, "name")).grade(opt(o, "grade"))
					.birthday(opt(o, "birthday")).simCode(opt(o, "sim")).qrCode(opt(o, "qr"))
					.receipt(opt(o, "receipt")).admin(opt(o, "admin")).modeType(o.optInt("mode"))
					.build();
		} catch (JSONException e) {
			return null;
		}
	}

	private static String opt(JSONObject o, String key) {
		// A missing key or a JSON null gives null rather than the "" that optString alone would
		// return, so it is stored as SQL NULL.
		return o.isNull(key) ? null : o.optString(key);
	}

	/** The device's row of device_table, null when there is none. */
	public static Device query(Context context, String devId) {
		// Columns are found by name, and getColumnIndexOrThrow throws if device_table lacks one.
		Cursor c = SQLiteDBHelper.getInstance(context).rawQuery(
				"select * from device_table where devID = ?", new String[] { devId });
		try {
			// No row gives null, which DownloadDevRunnable uses to choose between insert and
			// update.
			if (!c.moveToFirst())
				return null;
			return new Builder(context, devId).nameOfKid(c.getString(c.getColumnIndexOrThrow("name")))
					.grade(c.getString(c.getColumnIndexOrThrow("grade")))
					.birthday(c.getString(c.getColumnIndexOrThrow("birthday")))
					.simCode(c.getString(c.getColumnIndexOrThrow("sim")))
					.qrCode(c.getString(c.getColumnIndexOrThrow("qr")))
					.receipt(c.getString(c.getColumnIndexOrThrow("receipt")))
					.admin(c.getString(c.getColumnIndexOrThrow("admin")))
					.modeType(c.getInt(c.getColumnIndexOrThrow("mode"))).build();
		} finally {
			// Runs on both the null return and the filled return, so the cursor is always closed.
			c.close();
		}
	}

	private ContentValues values() {
		ContentValues v = new ContentValues();
		v.put("devID", devId);
		v.put("name", nameOfKid);
		v.put("grade", grade);
		v.put("birthday", birthday);
		v.put("sim", simCode);
		v.put("qr", qrCode);
		v.put("receipt", receipt);
		v.put("admin", admin);
		v.put("mode", modeType);
		return v;
	}

	/**
	 * SQLiteDatabase.insert returns the new row id, or -1 on failure, for example when a row with
	 * the same devID primary key already exists.
	 */
	public long insert() {
		return SQLiteDBHelper.getInstance(context).insert("device_table", values());
	}

	/**
	 * Every column, devID included, is rewritten on the rows the caller's where matches, for
	 * example "devID=?" with the id; the result is the number of rows changed.
	 */
	public int update(String where, String[] args) {
		return SQLiteDBHelper.getInstance(context).update("device_table", values(), where, args);
	}

	public String getDevice_id() { return devId; }
	public String getNameOfKid() { return nameOfKid; }
	public String getGrade() { return grade; }
	public String getBirthday() { return birthday; }
	public String getSimCode() { return simCode; }
	public String getQrCode() { return qrCode; }
	public String getReceipt() { return receipt; }
	public String getAdmin() { return admin; }
	public int getModeType() { return modeType; }

	@Override
	public String toString() {
		return "Device " + packDeviceFile();
	}
}
