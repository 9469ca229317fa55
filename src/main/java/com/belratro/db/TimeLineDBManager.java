package com.belratro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.example.secondbracelet.activity.TimeLineBean;

import java.util.ArrayList;

/**
 * The chat with each watch, in timeline_table. A text is kept as failed until its send
 * succeeded, so one that never reached the server shows as failed when the chat is reopened.
 */
public class TimeLineDBManager {
	private final SQLiteDBHelper db;

	private TimeLineDBManager(Context context) {
		db = SQLiteDBHelper.getInstance(context);
	}

	public static TimeLineDBManager getInstance(Context context) {
		return new TimeLineDBManager(context);
	}

	private static ContentValues values(String pid, TimeLineBean bean) {
		ContentValues v = new ContentValues();
		v.put("pid", pid);
		v.put("tk", bean.getToken());
		v.put("by_acc", bean.getBy());
		v.put("cmd", bean.getCmd());
		v.put("text", bean.getText());
		v.put("fn", bean.getFn());
		v.put("len", bean.getLen());
		v.put("ref", bean.getRef());
		v.put("ts", bean.getTs());
		v.put("failed", bean.isSendFailer() || bean.isNeedProgress() ? 1 : 0);
		v.put("readed", bean.isRead() ? 1 : 0);
		return v;
	}

	public void insert(String pid, TimeLineBean bean) {
		bean.setId(db.insert("timeline_table", values(pid, bean)));
	}

	/** Writes back a sent text: its token and send state. */
	public void updateTextMessage(String pid, TimeLineBean bean) {
		db.update("timeline_table", values(pid, bean), "id=?", new String[] { String.valueOf(bean.getId()) });
	}

	/** Marks the recording with the token as played (read) or not. */
	public void updateDownloadRcordMessage(String pid, String token, boolean read) {
		ContentValues v = new ContentValues();
		v.put("readed", read ? 1 : 0);
		db.update("timeline_table", v, "pid=? and tk=?", new String[] { pid, token });
	}

	/** Removes the entry with the token, or all of the watch's entries when token is null. */
	public void clean(String pid, String token) {
		if (token == null)
			db.delete("timeline_table", "pid=?", new String[] { pid });
		else
			db.delete("timeline_table", "pid=? and tk=?", new String[] { pid, token });
	}

	/** The watch's timeline, oldest first. */
	public ArrayList<TimeLineBean> query(String pid) {
		ArrayList<TimeLineBean> list = new ArrayList<TimeLineBean>();
		Cursor c = db.rawQuery("select * from timeline_table where pid=? order by ts, id", new String[] { pid });
		while (c.moveToNext()) {
			TimeLineBean bean = new TimeLineBean();
			bean.setId(c.getLong(c.getColumnIndexOrThrow("id")));
			bean.setToken(c.getString(c.getColumnIndexOrThrow("tk")));
			bean.setBy(c.getString(c.getColumnIndexOrThrow("by_acc")));
			bean.setCmd(c.getString(c.getColumnIndexOrThrow("cmd")));
			bean.setText(c.getString(c.getColumnIndexOrThrow("text")));
			bean.setFn(c.getString(c.getColumnIndexOrThrow("fn")));
			bean.setLen(c.getString(c.getColumnIndexOrThrow("len")));
			bean.setRef(c.getString(c.getColumnIndexOrThrow("ref")));
			bean.setTs(c.getLong(c.getColumnIndexOrThrow("ts")));
			bean.setSendFailer(c.getInt(c.getColumnIndexOrThrow("failed")) == 1);
			bean.setRead(c.getInt(c.getColumnIndexOrThrow("readed")) == 1);
			list.add(bean);
		}
		c.close();
		return list;
	}
}
