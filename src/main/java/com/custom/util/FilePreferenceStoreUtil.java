package com.custom.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.welcome.SharedConfig;
import com.zendatro.oauth.MiscUtil;

/**
 * What the app keeps per account and per device: the signed-in account, each account's current
 * device and relations, and each device's SIM number, admin flag and receipts.
 */
public class FilePreferenceStoreUtil {
	private final Context context;
	private final SharedPreferences sp;

	private FilePreferenceStoreUtil(Context context) {
		this.context = context.getApplicationContext();
		sp = this.context.getSharedPreferences("store", Context.MODE_PRIVATE);
	}

	public static FilePreferenceStoreUtil getInstance(Context context) {
		return new FilePreferenceStoreUtil(context);
	}

	private void put(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	/**
	 * Signs an account in: its name goes where SharedConfig's "UserI" and getUsername read it, its
	 * number where the number check prefills it from ("key" "userNum").
	 */
	public void storeAccount(String username, String password) {
		new SharedConfig(context).GetConfig().edit().putString("UserI", username).commit();
		context.getSharedPreferences("key", Context.MODE_PRIVATE).edit()
				.putString("userNum", MiscUtil.getNumber(username)).commit();
		put("password", password);
	}

	/** Forgets the signed-in account. */
	public void clearAccount() {
		new SharedConfig(context).GetConfig().edit().remove("UserI").commit();
		sp.edit().remove("password").commit();
	}

	/** The signed-in account, "" when none. */
	public String getUsername() {
		return new SharedConfig(context).GetConfig().getString("UserI", "");
	}

	public String getPassword() {
		return sp.getString("password", "");
	}

	public void storeCurrentDeviceId(String username, String pid) {
		put("current_" + username, pid);
	}

	/** The device last chosen by the account, "" when none. */
	public String getCurrentDeviceId(String username) {
		return sp.getString("current_" + username, "");
	}

	public void StoreDeviceSimCode(String pid, String simCode) {
		put("sim_" + pid, simCode);
	}

	/** The device's SIM number, "" when unknown. */
	public String getCurrentDeviceSimCode(String pid) {
		String sim = sp.getString("sim_" + pid, "");
		return sim == null ? "" : sim;
	}

	public void storeUserNDevRelation(String username, String pid, String relation) {
		put("relation_" + username + "_" + pid, relation);
	}

	public String getUserNDevRelation(String username, String pid, String defValue) {
		return sp.getString("relation_" + username + "_" + pid, defValue);
	}

	public void setIsAdmin(String pid, boolean admin) {
		sp.edit().putBoolean("admin_" + pid, admin).commit();
	}

	public boolean isAdmin(String pid) {
		return sp.getBoolean("admin_" + pid, false);
	}

	public void removeAdminInfo(String pid) {
		sp.edit().remove("admin_" + pid).commit();
	}

	public void setWhiteList(String pid, boolean on) {
		sp.edit().putBoolean("white_" + pid, on).commit();
	}

	public void storeReceipt(String pid, String receipt) {
		put("receipt_" + pid, receipt);
	}

	public String getReceipt(String pid) {
		return sp.getString("receipt_" + pid, null);
	}

	public void storeAward(String pid, String award) {
		put("award_" + pid, award);
	}

	public void setBindPushBoolean(boolean bound) {
		sp.edit().putBoolean("bind_push", bound).commit();
	}

	public void setDevVersion(String version) {
		put("dev_version", version);
	}

	public String getDevVersion() {
		return sp.getString("dev_version", "");
	}

	/** Which of the three API hosts answered last (1 to 3). */
	public int getHostNumber() {
		return sp.getInt("host", 1);
	}

	public void setWhichHost(int host) {
		sp.edit().putInt("host", host).commit();
	}
}
