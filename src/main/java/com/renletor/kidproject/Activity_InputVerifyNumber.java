/*
 * Confirms a follow request for a device with a four-digit code from the device's administrator,
 * and lets the user ask for the code again. The intent extras supply the ids used by both network
 * calls. The submit button shows a blocking progress dialog and runs SendVerifyNum, which on state
 * "0" stores the followed device, refreshes the device list and moves on to the relation screen.
 * The resend button is locked by a one-second countdown that initView starts at once and that a
 * successful resend restarts.
 */
package com.renletor.kidproject;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belratro.runnable.GetProfileRunnable;
import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.HttpUtils;
import com.example.push.DemoApplication;
import com.zendatro.API.CSSResult;
import com.zendatro.oauth.MiscUtil;
import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_InputVerifyNumber extends Activity {
	/**
	 * verifyNum is written by the submit click on the UI thread and read by SendVerifyNum's
	 * background work; the other strings are set only from the intent extras.
	 */
	private String verifyNum,mAkey,mPid,account,qrCode,simCode;
	private TextView tv;
	private ProgressDialog mProgressDialog;
 private Button btn2;
 
/**
 * Seconds left before a resend is allowed; it is reset to 120 only when it reaches 0, so a
 * restarted countdown begins again from 120.
 */
int currentTime=120;
 ArrayList<Fo_Lsper> foLsperList = new ArrayList<Activity_InputVerifyNumber.Fo_Lsper>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newactivity_verification_code);
		initIntent();
		initTitle();
		initView();
		Slidr.attach(this, 0, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ToastUtil.cancelToast();
	}

	/**
	 * Must run after setContentView, because it also fills the prompt view with the administrator
	 * number taken from account.
	 */
	private void initIntent() {
		mPid = getIntent().getStringExtra("id");
		mAkey = getIntent().getStringExtra("ak");
		account = getIntent().getStringExtra("account");
		qrCode = getIntent().getStringExtra("code");//关注二维码
		simCode=getIntent().getStringExtra("simcode");//sim卡号（手机号码）
		tv = (TextView) findViewById(R.id.textView2);
		tv.setText("请向管理员（" + MiscUtil.getNumber(account) + "）索取验证码：");
	}

	private void initView() {
		final EditText et = (EditText) findViewById(R.id.editText1);
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verifyNum = et.getText().toString().trim();
				// Only the trimmed length is checked, not that the characters are digits: " 1234 "
				// passes as "1234", while "123" or "12345" only shows the toast and sends nothing.
				if (verifyNum.length() == 4) {

					mProgressDialog = new ProgressDialog(Activity_InputVerifyNumber.this);
					// The user cannot dismiss the dialog; every branch of
					// SendVerifyNum.onPostExecute closes it instead.
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage("验证码确认中...");
					mProgressDialog.show();

					new SendVerifyNum().execute();
				} else {
					ToastUtil.show(Activity_InputVerifyNumber.this, "验证码必须为四位数！");
				}
			}
		});
		
		  //倒计时重发验证
   btn2=(Button)findViewById(R.id.button2);
  // The resend button starts disabled and counting down as soon as the screen opens.
  setResendButton();
btn2.setOnClickListener(new View.OnClickListener() {
	
	@Override
	public void onClick(View v) {
		
		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				CSSResult<Integer, String> followApply;
				// A follow made from a scanned code is resent with that code alone; otherwise mPid
				// and mAkey are used.
				if(qrCode == null || "".equals(qrCode)){
                	followApply= HttpUtils.newInstance(Activity_InputVerifyNumber.this).follow_req(mPid, mAkey);
                }else{
                	followApply= HttpUtils.newInstance(Activity_InputVerifyNumber.this).follow_req(qrCode);
                }
				
				Log.e("followApply ",followApply.getStatus()+"   "+followApply.getResp());

				// Status 200 with state "0" gives "ok" and any other state gives "false". JSON
				// that cannot be parsed leaves null. Statuses -1 and 400 pass through as strings,
				// and any other status also leaves null.
				String result=null;
				if(followApply.getStatus().intValue() == 200){
					try {
					JSONObject jsonResp = new JSONObject(followApply.getResp());
				   String state = jsonResp.optString("state");
					result="0".equals(state)?"ok":"false";
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				}else if(followApply.getStatus().intValue() == -1){
					result="-1";
				}else if(followApply.getStatus().intValue() == 400){
					result="400";
					
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				
				// Only a confirmed resend restarts the countdown. On every other outcome the
				// button stays enabled for an immediate retry: "false" shows nothing, while 400
				// and null both get the retry toast.
				if("ok".equals(result)){
					setResendButton();
					ToastUtil.show(getApplicationContext(), "点击重发成功");
				}else if("false".equals(result)){
				
				}else if("-1".equals(result)){
					   
					Toast.makeText(getApplicationContext(), "网络链接错误请检查网络连接", Toast.LENGTH_SHORT).show();
				}else if("400".equals(result)){
				
					ToastUtil.show(getApplicationContext(), "点击重发失败,请重试!");
				}else{
					ToastUtil.show(getApplicationContext(), "点击重发失败,请重试!");
				}
				
			}
			
		}.execute();
		
	}
});
	}
	
	private void setResendButton()
	{
		// Each tick shows the remaining seconds and reschedules itself; the tick that finds 0
		// re-enables the button, resets the counter and sets the retry label. Starting at 120, the
		// ticks show "120秒" down to "1秒", and the 121st tick, about 121 seconds after the call,
		// unlocks the button.
		btn2.setEnabled(false);
		btn2.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(currentTime==0)
				{
				  btn2.setEnabled(true);
				   currentTime=120;
				   btn2.setText("重新获取");
				}
				else
				{			
				    btn2.setText(currentTime+"秒");
				    btn2.postDelayed(this, 1000);
				    currentTime--;
			 }
		}
		
		}, 1000);
	}
	

/**
 * Makes the followed device the current one: it sets DemoApplication.deviceId, stores the id under
 * the logged-in username, then loads the device's profile through GetProfileRunnable on the event
 * pool.
 */
private void setDeviceid(String deviceid) {
		
		DemoApplication.deviceId = deviceid;
		Log.e("DemoApplication.getInstance().deviceId ", "id "+DemoApplication.deviceId);
		String username = FilePreferenceStoreUtil.getInstance(getBaseContext()).getUsername();
		FilePreferenceStoreUtil.getInstance(getBaseContext()).storeCurrentDeviceId(username, deviceid);
		GetProfileRunnable runnable = new GetProfileRunnable(getBaseContext(), deviceid);
		EventHandlingPoolUtils.newInstance().execute(runnable);
	
	}
	
	/**
	 * The result passed on is the response body for status 200, "-1" for status -1, and "400" for
	 * any other status.
	 */
	class SendVerifyNum extends AsyncTask<String, Void, String> {
		String code;

		@Override
		protected String doInBackground(String... params) {
			CSSResult<Integer, String> checkValcode = HttpUtils.newInstance(getApplicationContext()).check_val_code(mPid, account, verifyNum);
			String result;
			if (checkValcode.getStatus().intValue() == 200) {
				result = checkValcode.getResp();
			} else if(checkValcode.getStatus().intValue() == -1){
				result = "-1";
			}else{
				result = "400";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ("-1".equals(result)) {
				Toast.makeText(getApplicationContext(), "网络链接错误请检查网络连接",Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			} else if ("400".equals(result)) {
				Toast.makeText(getApplicationContext(), "发送验证码失败，请重新发送", Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			} else {
				try {
					// A body that is not JSON falls into the catch below and is treated as a
					// failed follow.
					JSONObject jsonResp = new JSONObject(result);
					String state = jsonResp.optString("state");
					// State "0" means the follow succeeded and "5" means a wrong code; any other
					// state fails the follow.
					if("0".equals(state)){
						// Without an id extra the current device id stays as it was, but the
						// follow still counts as done.
						if(mPid != null){
							setDeviceid(mPid);
						}
						ToastUtil.show(Activity_InputVerifyNumber.this, "关注成功");
						
						HttpUtils.newInstance(getBaseContext()).deviceList();	//关注成功的之后更新设备列表
						// Closes the add-device screen held in StartAddNewDevice.instance as well
						// as this one, so going back from the relation screen does not return into
						// the add flow.
						StartAddNewDevice.instance.finish();
						mProgressDialog.dismiss();
						
						Intent intent = new Intent(Activity_InputVerifyNumber.this,Activity_baby_RelationShip.class);
						intent.putExtra("simcode", simCode);
						intent.putExtra("hadBond", "hadBond");
						intent.putExtra("account", account);
						startActivity(intent);
						Activity_InputVerifyNumber.this.finish();
						
					}else if("5".equals(state)){
						ToastUtil.show(Activity_InputVerifyNumber.this, "验证码输入错误");
						mProgressDialog.dismiss();
					}else{
						ToastUtil.show(Activity_InputVerifyNumber.this, "关注失败，请重试");
						mProgressDialog.dismiss();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.show(Activity_InputVerifyNumber.this, "关注失败，请重试");
					mProgressDialog.dismiss();
				}
			}

		}
	}

	private void initTitle() {
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		title.setText("验证码输入");
	}
	public static class Fo_Lsper implements Parcelable {
		String deviceID;
		String alias;
		String by;
		
		public Fo_Lsper(String deviceID, String alias, String by) {
			super();
			this.deviceID = deviceID;
			this.alias = alias;
			this.by = by;
		}

		/**
		 * Reads the fields in the order writeToParcel writes them (deviceID, alias, by); changing
		 * one order without the other would swap the values.
		 */
		private Fo_Lsper(Parcel in) {
			deviceID = in.readString();
			alias = in.readString();
			by = in.readString();
		}


		@Override
		public String toString() {
			return "Fo_Lsper [deviceID=" + deviceID + ", alias=" + alias
					+ ", by=" + by + "]";
		}

		public static final Creator<Fo_Lsper> CREATOR = new Creator<Activity_InputVerifyNumber.Fo_Lsper>() {
			@Override
			public Activity_InputVerifyNumber.Fo_Lsper createFromParcel(
					Parcel source) {
				return new Fo_Lsper(source);
			}

			@Override
			public Activity_InputVerifyNumber.Fo_Lsper[] newArray(int size) {
				return new Fo_Lsper[size];
			}

		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(deviceID);
			dest.writeString(alias);
			dest.writeString(by);
		}
	}
}
