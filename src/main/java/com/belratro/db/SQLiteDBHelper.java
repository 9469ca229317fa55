package com.belratro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database. device_table: what is known of each watch. account_table: the
 * accounts' own data. safe_zone_table: the watches' safe zones. loc_his_table: every located
 * point and recording, read by the history screen. timeline_table: the chat with each watch.
 * run_table: the steps each watch counted per day.
 */
public class SQLiteDBHelper extends SQLiteOpenHelper {
	private static SQLiteDBHelper instance;
	private final Context appContext;

	private SQLiteDBHelper(Context appContext) {
		super(appContext, "kidproject.db", null, 1);
		this.appContext = appContext;
	}

	/** One helper per application; a new application (a new test, say) gets a new one. */
	public static synchronized SQLiteDBHelper getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.appContext != app)
			instance = new SQLiteDBHelper(app);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table device_table (devID text primary key, name text, grade text,"
				+ " birthday text, sim text, qr text, receipt text, admin text, mode integer)");
		db.execSQL("create table account_table (accID text primary key, relation text)");
		db.execSQL("create table safe_zone_table (id integer primary key autoincrement,"
				+ " id_device text, alias text, addr text, latitude real, longitude real,"
				+ " radius integer, days text, in_ts text, out_ts text)");
		db.execSQL("create table loc_his_table (id integer primary key autoincrement, did text,"
				+ " ts integer, latitude real, longitude real, addr text, op text, fn text,"
				+ " receipt text, token integer, cmd text)");
		db.execSQL("create table timeline_table (id integer primary key autoincrement, pid text,"
				+ " tk text, by_acc text, cmd text, text text, fn text, len text, ref text,"
				+ " ts integer, failed integer, readed integer)");
		db.execSQL("create table run_table (id integer primary key autoincrement, pid text,"
				+ " day text, steps integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void execSQL(String sql) {
		getWritableDatabase().execSQL(sql);
	}

	public Cursor rawQuery(String sql, String[] args) {
		return getReadableDatabase().rawQuery(sql, args);
	}

	public long insert(String table, ContentValues values) {
		return getWritableDatabase().insert(table, null, values);
	}

	public int update(String table, ContentValues values, String where, String[] args) {
		return getWritableDatabase().update(table, values, where, args);
	}

	public int delete(String table, String where, String[] args) {
		return getWritableDatabase().delete(table, where, args);
	}
}
