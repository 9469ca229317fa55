/*
 * Fetches profile details for one or more pids in a single request and records each profile. run()
 * joins the pids with commas and calls getProfile. It parses the per-pid JSON objects into
 * ProfileBean values and hands each to the application instance; when only one pid is queried it
 * also saves that pid's tel or tid as the device SIM code. The optional OnGetProfileResult
 * listener is called at the end with the HTTP status, or 0 when no request was made, so set it
 * before run() starts.
 */
package com.belratro.runnable;

import android.content.Context;
import android.util.Log;

import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.HttpUtils;
import com.custom.util.ProfileBean;
import com.example.push.DemoApplication;
import com.zendatro.API.CSSResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取pid的详细信息
 * 
 */
public class GetProfileRunnable implements Runnable {
	private Context mContext;
	
	private List<String> mListDevid;
	
	/**
	 * True when exactly one pid is queried, and only then are tel or tid saved per device; run()
	 * also sets it for a list of size one.
	 */
	private boolean isSingle = false;

	public GetProfileRunnable(Context context,String pid){
		isSingle = true;
		mListDevid = new ArrayList<String>();
		mListDevid.add(pid);
		mContext = context;
	}

	/**
	 * The caller's list is used as given and read again after the request, so it should not change
	 * while run() is working.
	 */
	public GetProfileRunnable(Context context,List<String> listDevid){
		mListDevid = listDevid;
		mContext = context;
	}

	@Override
	public void run() {
		// Stays 0 when the pid list is empty, so the listener then receives 0 instead of an HTTP
		// status.
		int status = 0;
		StringBuffer buffer = new StringBuffer();
		int size = mListDevid.size();
		if (size!=0) {
			if (size==1) {
				isSingle = true;
			}
			for (int i = 0; i < size; i++) {
				String pid = mListDevid.get(i);
				buffer.append(pid).append(",");
			}
		}
		// Drops the trailing comma, so ["a","b"] builds "a,b," and becomes "a,b".
		String pidParams = buffer.toString();
		int length = pidParams.length();
		if (length!=0) {
			pidParams = pidParams.substring(0, length-1);
		}else{
			pidParams = "";
		}
		if (!"".equals(pidParams)) {
			CSSResult<Integer, String> result = HttpUtils.newInstance(mContext).getProfile(pidParams);
			status = result.getStatus();
			Log.wtf("GetProfileRunnable", "status:"+status);
			if (status==200) {
				String resp = result.getResp();
				try {
					JSONObject jsonObj = new JSONObject(resp);
					// Loops over the requested pids, not the response keys, so extra keys in the
					// reply are ignored.
					for (int i = 0; i < size; i++) {
						String pid = mListDevid.get(i);
						// The response is keyed by pid, and each value is itself a JSON object. A
						// pid missing from it gives an empty string and is skipped.
						String subJson = jsonObj.optString(pid);
						if ("".equals(subJson)) continue;
						JSONObject subJsonObj = new JSONObject(subJson);
						int vip = subJsonObj.optInt("vip");
						int iot = subJsonObj.optInt("iot");
						int cmd = subJsonObj.optInt("cmd_s");
						String tel = subJsonObj.optString("tel");
						String tid = subJsonObj.optString("tid");
						ProfileBean profileBean = new ProfileBean();
						profileBean.setPid(pid);
						profileBean.setVip(vip);
						profileBean.setIot(iot);
						profileBean.setCmd(cmd);
						profileBean.setTel(tel);
						profileBean.setTid(tid);
						Log.wtf("GetProfileRunnable", "pid:"+pid+"/"+profileBean.toString());
						DemoApplication.getInstance().setProfile(profileBean);
						if (isSingle) {
							// tel takes priority over tid, and nothing is stored when both are
							// empty; optString returns "" for an absent key.
							if (!"".equals(tel)) {
								FilePreferenceStoreUtil.getInstance(mContext).StoreDeviceSimCode(pid, tel);
							} else if (!"".equals(tid)) {
								FilePreferenceStoreUtil.getInstance(mContext).StoreDeviceSimCode(pid, tid);
							}
						}
					}
				} catch (JSONException e) {
					// A parse error stops the loop, but profiles stored before it stay stored and
					// the listener is still called.
					e.printStackTrace();
				}
			}
		}
		if (profileResult!=null) {
			profileResult.getResultFinish(status);
		}
	}
	
	public interface OnGetProfileResult{
		public void getResultFinish(int status);
	}
	private OnGetProfileResult profileResult;
	
	public void setOnGetProfileResult(OnGetProfileResult onGetProfileResult){
		profileResult = onGetProfileResult;
	}
}
