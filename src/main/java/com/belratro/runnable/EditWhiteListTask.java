/*
 * Sends the list given to setParams for mPid through HttpUtils.editWhiteList on a background
 * thread, then hands the status and response text to the listener on the UI thread.
 */
package com.belratro.runnable;

import android.content.Context;
import android.os.AsyncTask;

import com.custom.util.HttpUtils;
import com.custom.util.MemberBean;
import com.zendatro.API.CSSResult;

import java.util.ArrayList;

/**
 * Sends the queued whitelist changes of a device (action 1 delete, 2 insert) and reports the
 * server's answer.
 */
public class EditWhiteListTask extends AsyncTask<String, Void, CSSResult<Integer, String>> {

	private Context mContext;

	private String mPid;

	private ArrayList<MemberBean> mList;

	public EditWhiteListTask(Context context, String pid) {
		mContext = context;
		mPid = pid;
	}

	public void setParams(ArrayList<MemberBean> list) {
		mList = list;
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(String... params) {
		// The execute arguments are ignored; the list must be set before execute, or null is sent.
		return HttpUtils.newInstance(mContext).editWhiteList(mPid, mList);
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		super.onPostExecute(result);
		// The listener is called without a null check, so it must be set before the task finishes.
		mOnCallBackResult.editResult(result.getStatus(), result.getResp());
	}

	public interface OnCallBackResult {
		public void editResult(int status, String resp);
	}

	private OnCallBackResult mOnCallBackResult;

	public void setOnCallBackResult(OnCallBackResult onCallBackResult) {
		mOnCallBackResult = onCallBackResult;
	}
}
