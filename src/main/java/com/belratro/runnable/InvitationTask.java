/*
 * Sends an invitation or cancellation for a list of member accounts of the current device and
 * reports the outcome on the main thread. doInBackground joins the accounts with commas and calls
 * invitation with the device id and action. onPostExecute parses the reply, builds a per-account
 * success map, drops each account whose code is 1 from the list, and passes all of it to
 * OnInvitationResult. Set the listener before the task finishes, because onPostExecute calls it
 * directly.
 */
package com.belratro.runnable;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.custom.util.HttpUtils;
import com.custom.util.MemberBean;
import com.example.push.DemoApplication;
import com.zendatro.API.CSSResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationTask extends AsyncTask<String, Void, CSSResult<Integer, String>>{
	
	/**
	 * Values for the action argument, forwarded unchanged to HttpUtils.invitation.
	 */
	public static final String TYPE_INVITATE = "0";
	public static final String TYPE_INVITATE_CANCEL = "1";

	private String mPid;
	
	private String mAction;
	
	private Context mContext;
	
	private ArrayList<MemberBean> mlist;

	public InvitationTask(Context context,String action,ArrayList<MemberBean> list){
		mContext = context;
		// The device id is read from the static field at construction, so a later change does not
		// affect this task.
		mPid = DemoApplication.deviceId;
		mAction = action;
		mlist = list;
	}
	
	/**
	 * Wraps one account in a new MemberBean with flag 3 and canEdit true, so the list-based path
	 * can handle it.
	 */
	public InvitationTask(Context context,String type, String tel){
		mContext = context;
		mPid = DemoApplication.deviceId;
		mAction = type;
		mlist = new ArrayList<MemberBean>();
		MemberBean memberBean = new MemberBean();
		memberBean.setRelation("关注成员");
		memberBean.setFlag(3);
		memberBean.setCanEdit(true);
		memberBean.setAccount(tel);
		mlist.add(memberBean);
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(String... params) {
		// Stays null when the list is empty, so no request is made and onPostExecute reports state
		// 0 and responseState -1.
		CSSResult<Integer, String> result = null;
		StringBuffer buffer = new StringBuffer();
		int size = mlist.size();
		if (size != 0) {
			for (int i = 0; i < size; i++) {
				String tel = mlist.get(i).getAccount();
				buffer.append(tel).append(",");
			}
		}
		String telParams = buffer.toString();
		int length = telParams.length();
		if (length != 0) {
			// Removes the trailing comma, so "111,222," becomes "111,222".
			telParams = telParams.substring(0, length - 1);
		} else {
			telParams = "";
		}
		if (!"".equals(telParams)) {
			Log.e("doInBackground", "mPid:"+mPid+"  telParams:"+telParams);
			result = HttpUtils.newInstance(mContext).invitation(mPid,mAction,telParams);
		}
		return result;
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		super.onPostExecute(result);
		// Stays -1 when no reply was parsed; a server value of 0 is the only case in which
		// no_state is read.
		int responState = -1;
		int state = 0;
		HashMap<String, Boolean> hashMap = null;
		if (result!=null) {
			state = result.getStatus();
			if (state == 200) {
				String resp = result.getResp();
				try {
					JSONObject jsonObj = new JSONObject(resp);
					responState = jsonObj.optInt("state");
					if (responState == 0) {
						hashMap = new HashMap<String, Boolean>();
						// no_state holds a JSON object as text that maps each account to a code;
						// code 0 becomes true in the map.
						String no_state = jsonObj.optString("no_state");
						Log.wtf("subJsonObj", "subJsonObj:"+no_state);
						JSONObject accountCodes = new JSONObject(no_state);
						Iterator<String> iterator = accountCodes.keys();
						while (iterator.hasNext()) {
							String no = iterator.next();
							int code = accountCodes.optInt(no);
							hashMap.put(no, code == 0 ? true : false);
							for (int i = 0; i < mlist.size(); i++) {
								MemberBean memberBean = mlist.get(i);
								String tel = memberBean.getAccount();
								// Code 1 removes the matching member, so the list passed on keeps
								// only the others. The break stops at the first match, so a
								// duplicate account keeps its later copies.
								if (no.equals(tel) && code==1) {
									mlist.remove(memberBean);
									break;
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// hashMap is still null unless the status was 200 and the server state was 0.
		mOnInvitationResult.invitationResult(state, responState , mAction ,hashMap, mlist);
	}

	
	public interface OnInvitationResult{
		public void invitationResult(int state, int responseState, String action, HashMap<String, Boolean> hashMap,ArrayList<MemberBean> mlist);
	}
	private OnInvitationResult mOnInvitationResult;
	
	public void setOnInvitationReuslt(OnInvitationResult onInvitationResult){
		mOnInvitationResult = onInvitationResult;
	}
}
