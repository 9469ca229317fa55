/*
 * Fetches a device's member list off the main thread, then parses the JSON on the main thread into
 * MemberBean entries. It hands the status, device id, this account and the map to the OnGetMembers
 * listener. Guardians, then whitelist contacts, then invitations go into one map, so a later entry
 * with the same key replaces an earlier one. setOnGetMembers must be called before execute, since
 * onPostExecute calls the listener without a check.
 */
package com.belratro.runnable;

import android.content.Context;
import android.os.AsyncTask;

import com.custom.util.HttpUtils;
import com.custom.util.MemberBean;
import com.zendatro.API.CSSResult;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a device's members (guardians, whitelist contacts, pending invitations) and reports
 * them as a map of MemberBean keyed by account (by number for contacts and invitations).
 */
public class GetMemberTask extends AsyncTask<String, Void, CSSResult<Integer, String>> {

	private Context mContext;

	private String mPid;

	public GetMemberTask(Context context, String pid) {
		mContext = context;
		mPid = pid;
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(String... params) {
		return HttpUtils.newInstance(mContext).getFamilyMember(mPid);
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		super.onPostExecute(result);
		int status = result.getStatus();
		String me = null;
		HashMap<String, MemberBean> map = null;
		if (status == 200) {
			map = new HashMap<String, MemberBean>();
			try {
				JSONObject json = new JSONObject(result.getResp());
				String primary = json.optString("primary");
				// optString yields "" rather than null when "me" is missing, and that "" is what
				// the listener receives.
				me = json.optString("me");
				// Guardians: this account (2 when it is the admin, else 0), the admin 1, others 4.
				JSONObject list = json.optJSONObject("list");
				if (list != null) {
					Iterator<String> keys = list.keys();
					while (keys.hasNext()) {
						String account = keys.next();
						int flag = 4;
						if (account.equals(me)) {
							// With me "a" and primary "a", "a" gets 2; with primary "b", "a" gets
							// 0 and "b" gets 1.
							flag = account.equals(primary) ? 2 : 0;
						} else if (account.equals(primary)) {
							flag = 1;
						}
						map.put(account, newBean(account, list.optString(account), flag, false));
					}
				}
				// Whitelist contacts: number -> name.
				JSONObject white = json.optJSONObject("white");
				if (white != null) {
					Iterator<String> keys = white.keys();
					while (keys.hasNext()) {
						String number = keys.next();
						map.put(number, newBean(number, white.optString(number), 4, true));
					}
				}
				// Pending invitations.
				JSONArray invite = json.optJSONArray("invite");
				if (invite != null) {
					for (int i = 0; i < invite.length(); i++) {
						String number = invite.optString(i);
						// Each invitation gets the same fixed relation label and flag 3, and
						// replaces any guardian or contact kept under that number.
						map.put(number, newBean(number, "关注成员", 3, true));
					}
				}
			} catch (JSONException e) {
				// A malformed body leaves the map holding only the entries parsed before the
				// error.
				e.printStackTrace();
			}
		}
		// Also reached on any status other than 200, in which case the map and me are both null.
		mOnGetMembers.getMember(status, mPid, me, map);
	}

	private MemberBean newBean(String account, String relation, int flag, boolean canEdit) {
		MemberBean bean = new MemberBean();
		bean.setAccount(account);
		bean.setRelation(relation);
		bean.setFlag(flag);
		bean.setCanEdit(canEdit);
		return bean;
	}

	public interface OnGetMembers {
		public void getMember(int status, String pid, String currentAccount,
				HashMap<String, MemberBean> map);
	}

	private OnGetMembers mOnGetMembers;

	public void setOnGetMembers(OnGetMembers onGetMembers) {
		mOnGetMembers = onGetMembers;
	}
}
