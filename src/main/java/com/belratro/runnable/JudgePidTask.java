/*
 * Asks the server whether a pid supports the IoT service, using the pid and ak. It then reports
 * the HTTP status and the reply's "state" value to the OnJugeIotResult listener on the main
 * thread, so set the listener before the task finishes.
 */
package com.belratro.runnable;

import android.content.Context;
import android.os.AsyncTask;

import com.custom.util.HttpUtils;
import com.zendatro.API.CSSResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 判断pid是不是支持iot服务
 * 
 */
public class JudgePidTask extends AsyncTask<String, Void, CSSResult<Integer, String>>{

	private Context mContext;
	
	private String mPid;
	
	private String mAk;

	public JudgePidTask(Context context, String pid, String ak){
		mContext = context;
		mPid = pid;
		mAk = ak;
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(String... params) {
		return HttpUtils.newInstance(mContext).judgePidIOT(mPid,mAk);
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		super.onPostExecute(result);
		// Both values stay -1 when there is no result. state also stays -1 when the status is not
		// 200 or the body fails to parse, and optInt gives 0 when "state" is absent.
		int state = -1;
		int status = -1;
		if (result!=null) {
			status = result.getStatus();
			if (status == 200) {
				String resp = result.getResp();
				try {
					state = new JSONObject(resp).optInt("state");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		iotResult.getIotResult(status,state);
	}

	
	public interface OnJugeIotResult{
		public void getIotResult(int status,int state);
	}
	private OnJugeIotResult iotResult;
	
	public void setOnJudgeIotResultListener(OnJugeIotResult iotResult){
		this.iotResult = iotResult;
	}
}
