package com.belratro.db;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * The steps each watch counted per day, kept in run_table.
 */
public class BabyRunDBManager {
	private static BabyRunDBManager instance;
	private final Context context;

	/** One row of run_table. */
	public static class RunRow {
		public final String day;
		public final int steps;

		RunRow(String day, int steps) {
			this.day = day;
			this.steps = steps;
		}
	}

	private BabyRunDBManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized BabyRunDBManager getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new BabyRunDBManager(context);
		return instance;
	}

	/** Drops every row of the watch. */
	public void removeDbInfoByPid(String pid) {
		SQLiteDBHelper.getInstance(context).delete("run_table", "pid=?", new String[] { pid });
	}

	/** The watch's rows, newest day first. */
	public ArrayList<RunRow> query(String pid) {
		ArrayList<RunRow> rows = new ArrayList<RunRow>();
		Cursor c = SQLiteDBHelper.getInstance(context).rawQuery(
				"select day, steps from run_table where pid = ? order by day desc", new String[] { pid });
		try {
			while (c.moveToNext())
				rows.add(new RunRow(c.getString(0), c.getInt(1)));
		} finally {
			c.close();
		}
		return rows;
	}
}
