package com.belratro.db;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account's own data (its relation to the current watch), kept on the server as
 * the account file and locally as a row of account_table.
 */
public class UserAccount {
	private final Context context;
	private final String accountname;
	private final String relation;

	public UserAccount(Context context, String accountname, String relation) {
		this.context = context;
		this.accountname = accountname;
		this.relation = relation;
	}

	public String getAccountname() {
		return accountname;
	}

	public String packAccountFile() {
		try {
			return new JSONObject().put("acc", accountname).put("relation", relation).toString();
		} catch (JSONException e) {
			return "{}";
		}
	}

	private ContentValues values() {
		ContentValues v = new ContentValues();
		v.put("accID", accountname);
		v.put("relation", relation);
		return v;
	}

	public long insert() {
		return SQLiteDBHelper.getInstance(context).insert("account_table", values());
	}

	public int update(String where, String[] args) {
		return SQLiteDBHelper.getInstance(context).update("account_table", values(), where, args);
	}
}
