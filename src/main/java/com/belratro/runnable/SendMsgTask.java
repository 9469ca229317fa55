/*
 * Sends the text of one timeline message for the current device and reports the outcome to a
 * Handler. Call setMessageBean before execute, because doInBackground reads the bean and device id
 * it sets. On HTTP 200 with a parsable body, the returned token goes onto the bean, into
 * InteractiveBabyActivity.savePushTk and into the timeline database, and SEND_SUCCESS is sent. Any
 * other status or a parse error marks the bean failed and sends SEND_FAILER, and arg1 always
 * carries the position.
 */
package com.belratro.runnable;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belratro.db.TimeLineDBManager;
import com.custom.util.HttpUtils;
import com.example.push.DemoApplication;
import com.example.secondbracelet.activity.InteractiveBabyActivity;
import com.example.secondbracelet.activity.TimeLineBean;
import com.zendatro.API.CSSResult;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMsgTask extends AsyncTask<String, Void, CSSResult<Integer, String>>{

	private Context mContext;
	
	private Handler mHandler;
	
	/**
	 * Message.what values the handler receives for the outcome.
	 */
	public static final int SEND_FAILER = 900;
	public static final int SEND_SUCCESS = 901;
	
	private TimeLineBean bean;
	
	private int position;
	
	private String deviceId;

	public SendMsgTask(Context context, Handler handler){
		mContext = context;
		mHandler = handler;
	}

	public void setMessageBean(TimeLineBean bean, int position){
		this.bean = bean;
		this.position = position;
		deviceId = DemoApplication.getInstance().deviceId;
	}
	
	@Override
	protected CSSResult<Integer, String> doInBackground(String... params) {
		String msg = bean.getText().toString();
		return HttpUtils.newInstance(mContext).babyInteraction(deviceId, msg);
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		super.onPostExecute(result);
		int status = result.getStatus();
		Message msg = new Message();
		// The position lets the receiver tell which entry the outcome belongs to.
		msg.arg1 = position;
		switch (status) {
		case 200:
			String resp = result.getResp();
			Log.wtf("onPostExecute", "resp"+resp);
			try {
				JSONObject json = new JSONObject(resp);
				// optString gives "" when tk is absent, and that empty token is still stored and
				// saved.
				String tk = json.optString("tk");
				bean.setToken(tk);
				bean.setSendFailer(false);
				bean.setNeedProgress(false);
				msg.what = SEND_SUCCESS;
				InteractiveBabyActivity.savePushTk(mContext, deviceId, tk);
				TimeLineDBManager.getInstance(mContext).updateTextMessage(deviceId, bean);
			} catch (JSONException e) {
				e.printStackTrace();
				bean.setNeedProgress(false);
				bean.setSendFailer(true);
				msg.what = SEND_FAILER;
			}
			break;

		default:
			bean.setNeedProgress(false);
			bean.setSendFailer(true);
			msg.what = SEND_FAILER;
			break;
		}
		mHandler.sendMessage(msg);
	}
}
