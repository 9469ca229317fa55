/*
 * Lets a user activate and bind a watch by entering an 8-character device ID and an 8-character
 * security code. A button click validates the input and starts JudgePidTask, and its outcome
 * arrives in getIotResult. From there the activity either asks for the watch's phone number,
 * uploaded by UploadWatchNumTask, or goes straight to the bind request in
 * runnableForSafeCodeCheck. That request's state leads to success, already-bound, a follow-request
 * dialog, or a polling loop over the device list. mPid, mAkey and simCode are shared by every
 * path, and isBind keeps the poll and the "BIND_SUCCESS" broadcast from both running the success
 * steps.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratro.runnable.GetProfileRunnable;
import com.belratro.runnable.JudgePidTask;
import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.HttpUtils;
import com.custom.util.KeyBoardUtils;
import com.custom.util.PidJudgeUtils;
import com.example.customerAlertDialog.AlertDialog_EnterMessage;
import com.example.customerAlertDialog.AlertDialog_InsertWatchNum;
import com.example.push.DemoApplication;
import com.zendatro.API.CSSResult;
import com.r0adkll.slidr.Slidr;
import com.renletor.kidproject.Activity_InputVerifyNumber;
import com.renletor.kidproject.Activity_baby_RelationShip;
import com.renletor.kidproject.HelpActivity;
import com.renletor.kidproject.R;
import com.renletor.kidproject.StartAddNewDevice;
import com.renletor.kidproject.ToastUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives JudgePidTask's outcome through getIotResult.
 */
public class ActiveDeviceByIdActivity extends Activity implements JudgePidTask.OnJugeIotResult {
	private TextView tv;
	private EditText edit_pid;
	private EditText edit_akey;
	private ImageView helpIv;
	private AlertDialog_InsertWatchNum adInsert;
	private Button btn_nr_ms;
	/**
	 * Device ID. It starts from the "pid" extra, is replaced by the typed text on each click, and
	 * is replaced again by the bind response's "id" field when that field is present.
	 */
	private String mPid;
	private String mAkey;
	protected ProgressDialog mProgressDialog;
	private BindProgressBroadcast broadcast;
	/**
	 * Set true by the broadcast receiver or the device-list poll on their first success. Both test
	 * it first, so only one of them runs the success steps.
	 */
	private boolean isBind;
	/**
	 * Stays empty unless the user types a watch number in the insert dialog. Every success path
	 * forwards it as the "simcode" extra.
	 */
	private String simCode = "";
	/**
	 * Counts polling rounds. The poll reports failure when a miss happens at 10, and the scheduler
	 * resets it to 0 on the round after that.
	 */
	private int reBindIndex = 0;
	/**
	 * Created during field initialisation, so it posts to the thread that builds the activity.
	 * onDestroy clears everything it has queued.
	 */
	private Handler handler = new Handler();
	/**
	 * Runs on a plain thread because bindDeviceByid blocks. state is a field of this runnable, so
	 * it keeps its last value between runs, starting at "-1". A missing or unparsable response
	 * therefore passes on the previous value.
	 */
	private Runnable runnableForSafeCodeCheck = new Runnable() {
		private CSSResult<Integer, String> bindDeviceByid;
		private String state="-1";
		@Override
		public void run() {
			bindDeviceByid = HttpUtils.newInstance(getBaseContext()).bindDeviceByid(mPid, mAkey);
			String resp = bindDeviceByid.getResp();
			Log.e("resp ",""+resp);
			if (resp!=null) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(resp);
					if (jsonObject.has("id")) {
						mPid = jsonObject.getString("id");
					}
					if (jsonObject.has("state")) {
						state = jsonObject.getString("state");
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			// Called even when resp is null. updateUIThread checks the HTTP status before it looks
			// at state.
			updateUIThread(state,bindDeviceByid);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_active_bind_dev);
		Slidr.attach(this, 0, 0);
		tv = (TextView) findViewById(R.id.textView2);
		edit_pid = (EditText) findViewById(R.id.edit_pid);
		edit_akey = (EditText) findViewById(R.id.edit_akey);
		btn_nr_ms = (Button) findViewById(R.id.btn_nr_ms);
		helpIv = (ImageView) findViewById(R.id.helpIv);
		edit_pid.setHint("请输入设备ID");
		btn_nr_ms.setText("激活并绑定");
		tv.setText("请输入手表的设备ID和安全码");

		mPid = getIntent().getStringExtra("pid");

		initTitleBar();

		helpIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActiveDeviceByIdActivity.this,HelpActivity.class));
			}
		});

		btn_nr_ms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KeyBoardUtils.closeKeybord(edit_akey, getBaseContext());
				List<String> listDevid = ConstantlymonitorActivity.listDevid;
				// A null list counts as not full. With 6 or more devices already listed, the click
				// stops here.
				if (listDevid != null && listDevid.size() >= 6) {
					ToastUtil.show(getBaseContext(), "设备列表已满");
					return;
				}
				mPid = edit_pid.getText().toString();
				mAkey = edit_akey.getText().toString();

				// Only the lengths are checked, and the device ID is checked first. For example,
				// "1234567" gets the device-ID toast and the code is never looked at.
				if (mPid.length()==8) {
					if (mAkey.length()==8) {
						// The dialog stays up while JudgePidTask runs. Case 3 in getIotResult
						// leaves it open for the bind request, and every other branch dismisses
						// it.
						showProgressDialog("绑定中, 请等待设备确认");
						JudgePidTask judgePidTask = new JudgePidTask(getBaseContext(), mPid, mAkey);
						judgePidTask.setOnJudgeIotResultListener(ActiveDeviceByIdActivity.this);
						judgePidTask.execute();
					} else {
						ToastUtil.show(getBaseContext(), "安全码应为位8位数");
					}
				} else {
					ToastUtil.show(getBaseContext(), "设备ID应为8位数");
				}
			}
		});

		// Registered here and unregistered in onDestroy. A "BIND_SUCCESS" broadcast can complete
		// the bind before the poll finds the device.
		broadcast = new BindProgressBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("BIND_SUCCESS");
		registerReceiver(broadcast, filter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending poll runnable so that no device-list check is started after destroy.
		handler.removeCallbacksAndMessages(null);
		unregisterReceiver(broadcast);
		ToastUtil.cancelToast();
	}

	private void updateUIThread(final String state, final CSSResult<Integer, String> bindDeviceByid) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A non-200 status shows the failure toast whatever state holds. Otherwise the
				// state values mean: 0 success, -1 already bound, 1 wait and poll, 2 unregistered
				// device, 3 follow dialog, and anything else gets the code-error toast.
				if (bindDeviceByid.getStatus()==200) {
					if (Integer.valueOf(state)==0) {
						// 绑定成功
						if (StartAddNewDevice.instance!=null) {
							StartAddNewDevice.instance.finish();
						}
						dismissProgressDialog();
						setDeviceid(mPid);
						cleanAwardInfo(mPid);
						ToastUtil.show(getBaseContext(), "绑定成功");
						Intent intent=new Intent(ActiveDeviceByIdActivity.this, Activity_baby_RelationShip.class);
						intent.putExtra("simcode", simCode);
						startActivity(intent);
						finish();
					}else if (Integer.valueOf(state)==-1) {
						if (StartAddNewDevice.instance!=null) {
							StartAddNewDevice.instance.finish();
						}
						// 已经绑定
						setDeviceid(mPid);
						dismissProgressDialog();
						ToastUtil.show(getBaseContext(), "您已绑定该手表");
						Intent intent=new Intent(getBaseContext(), Activity_baby_RelationShip.class);
						intent.putExtra("hadBond", "hadBond");
						intent.putExtra("simcode", simCode);
						startActivity(intent);
						finish();
					}else if (Integer.valueOf(state)==1) {
						// 轮询设备列表，确认设备是否已绑定
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (reBindIndex==10) {
									reBindIndex=0;
								} else {
									reBindIndex++;
									EventHandlingPoolUtils.newInstance().execute(runnableCheckDevice);
									handler.postDelayed(this, 10*1000);
								}

							}
						}, 20*1000);
					}else if (Integer.valueOf(state)==2) {
						dismissProgressDialog();
						ToastUtil.show(getBaseContext(), "请登记您的设备");
					}else if (Integer.valueOf(state)==3) {
						dismissProgressDialog();
						showDialog();
					} else{
						dismissProgressDialog();
						ToastUtil.show(getBaseContext(), "二维码错误");
					}
				}else {
					dismissProgressDialog();
					ToastUtil.show(getBaseContext(), "绑定失败");
				}
			}
		});
	}

	/**
	 * Makes deviceid the current device app-wide. It stores the ID and simCode in DemoApplication,
	 * records its support level from PidJudgeUtils, saves it as the current device for the
	 * logged-in username, then fetches its profile on the pool.
	 */
	private void setDeviceid(String deviceid) {
		DemoApplication.getInstance().deviceId = deviceid;
		DemoApplication.getInstance().simCode = simCode;
		int support = PidJudgeUtils.getSupport(deviceid);
		DemoApplication.getInstance().setDeviceSupport(deviceid, support);
		String username = FilePreferenceStoreUtil.getInstance(getBaseContext()).getUsername();
		FilePreferenceStoreUtil.getInstance(getBaseContext()).storeCurrentDeviceId(username, deviceid);
		GetProfileRunnable runnable=new GetProfileRunnable(getBaseContext(),deviceid);
		EventHandlingPoolUtils.newInstance().execute(runnable);	
	}

	/**
	 * Sets the title text and makes the back arrow close the screen.
	 */
	private void initTitleBar() {
		View include_nr = findViewById(R.id.include_nr);
		TextView titlebar_title = (TextView)include_nr.findViewById(R.id.titlebar_title);
		ImageView back = (ImageView)include_nr.findViewById(R.id.titlebar_back);
		titlebar_title.setText("输入设备信息");
		back.setImageResource(R.drawable.icon_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void getIotResult(int status, int iotSate) {
		// Case 0 needs the watch's phone number before binding. Case 3 goes straight to the bind
		// request and keeps the progress dialog showing.
		if (status == 200) {
			switch (iotSate) {
			case 0:
				// 弹入框 上传手表号码
				dismissProgressDialog();
				showInsertNumDialog();
				break;
			case 2:
				dismissProgressDialog();
				ToastUtil.show(getBaseContext(), "输入的参数有误");
				break;
			case 3:
				new Thread(runnableForSafeCodeCheck).start();
				break;
			default:
				dismissProgressDialog();
				ToastUtil.show(getBaseContext(), "绑定失败");
				break;
			}
		} else {
			dismissProgressDialog();
			ToastUtil.show(getBaseContext(), "绑定失败");
		}
	}

	/**
	 * 输入手表号码dialog
	 */
	private void showInsertNumDialog() {
		// Only the buttons are set up here. The dialog closes on a successful upload or on cancel,
		// so after a failed upload it stays open for another try.
		adInsert = new AlertDialog_InsertWatchNum(
				this);
		adInsert.setPositiveButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				simCode = adInsert.getInserNum();
				showProgressDialog("上传手表号码...");
				new UploadWatchNumTask(simCode, mPid, mAkey).execute();
			}
		});
		adInsert.setNegativeButton("取消",new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToastUtil.show(getBaseContext(), "绑定失败");
				adInsert.dismiss();
			}
		});
	}

	/**
	 * The execute() parameters are ignored. The number, ID and code come through the constructor
	 * instead.
	 */
	class UploadWatchNumTask extends AsyncTask<String, Void, CSSResult<Integer,String>> {
		private String no;
		private String pid;
		private String ak;

		public UploadWatchNumTask(String no,String pid,String ak){
			this.no = no;
			this.pid = pid;
			this.ak = ak;
		}

		@Override
		protected CSSResult<Integer,String> doInBackground(String... params) {
			return HttpUtils.newInstance(getApplicationContext()).sendWatchNum(no, pid, ak);
		}

		@Override
		protected void onPostExecute(CSSResult<Integer,String> result) {
			super.onPostExecute(result);
			Log.e("result","status:"+String.valueOf(result.getStatus())+"---resp:"+result.getResp());
			switch (result.getStatus()) {
			// A status of -1 gets the network toast. Any status other than -1 or 200 gets the
			// generic retry toast.
			case -1:
				dismissProgressDialog();
				ToastUtil.show(getBaseContext(), "提交失败,请检查网络连接");
				break;
			case 200:
				// The progress dialog is still showing from the click, so this only changes its
				// message before the bind thread starts.
				showProgressDialog("绑定中, 请等待设备确认");
				adInsert.dismiss();
				new Thread(runnableForSafeCodeCheck).start();
				break;
			default:
				dismissProgressDialog();
				ToastUtil.show(getBaseContext(), "提交失败,请重试");
				break;
			}
		}
	}

	/**
	 * Reuses one dialog that cannot be cancelled. If it is already showing, only the message
	 * changes, as happens between the upload and the bind.
	 */
	private void showProgressDialog(String msg) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.setMessage(msg);
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	private void dismissProgressDialog() {
		if (mProgressDialog!=null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Zeroes the totals and clears the award in the device's own "heart"+ID preferences file.
	 * commit() writes this synchronously. The same zero values are then sent to the server on a
	 * new thread.
	 */
	private void cleanAwardInfo(final String deviceId) {
		SharedPreferences sp = getSharedPreferences("heart"+deviceId, MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putFloat("hearttotal", 0);
		edit.putString("award", "");
		edit.putFloat("counted", 0);
		edit.commit();
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtils.newInstance(getBaseContext()).setAwardInfo(deviceId, 0, 0, "");
			}
		}).start();
	}

	class BindProgressBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignored once the poll has reported failure or once a success has already been
			// handled.
			if (!hasFailed&&!isBind) {
				if (StartAddNewDevice.instance!=null) {
					StartAddNewDevice.instance.finish();
				}
				isBind=true;
				dismissProgressDialog();
				setDeviceid(mPid);
				cleanAwardInfo(mPid);
				ToastUtil.show(ActiveDeviceByIdActivity.this, "绑定成功");
				Intent intentAddRelation=new Intent(ActiveDeviceByIdActivity.this, Activity_baby_RelationShip.class);
				intentAddRelation.putExtra("simcode", simCode);
				startActivity(intentAddRelation);
				finish();
			}
		}
	}

	/**
	 * Set after the final poll miss, so that a broadcast arriving late no longer counts as
	 * success.
	 */
	private  boolean hasFailed=false;
	Runnable runnableCheckDevice = new Runnable() {
		private CSSResult<Integer, String> deviceList;
		@Override
		public void run() {
			// Runs on the event pool because deviceListSync blocks. The result is read back on the
			// UI thread.
			deviceList = HttpUtils.newInstance(getBaseContext()).deviceListSync();
			showDataOnUi();
		}
		private void showDataOnUi() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Success means the raw response text contains mPid as a substring. The JSON
					// is not parsed, so "12345678" counts if it appears anywhere in the body.
					if (deviceList.getStatus() == 200 && deviceList.getResp().contains(mPid)) {
						if (!isBind) {
							// 绑定成功
							if (StartAddNewDevice.instance!=null) {
								StartAddNewDevice.instance.finish();
							}
							isBind=true;
							setDeviceid(mPid);
							cleanAwardInfo(mPid);
							ToastUtil.show(ActiveDeviceByIdActivity.this, "绑定成功");
							dismissProgressDialog();
							Intent intent=new Intent(ActiveDeviceByIdActivity.this, Activity_baby_RelationShip.class);
							intent.putExtra("simcode", simCode);
							startActivity(intent);
							finish();
						}
					} else {
						Log.e("bindstate", "failer***************reBindIndex:"+reBindIndex);
						// Misses before round 10 are only logged. The tenth miss ends the attempt
						// and dismisses the dialog.
						if (reBindIndex == 10) {
							// 绑定失败
							if (PidJudgeUtils.isAnHuiTel(mPid)) {
								SharedPreferences sp= getSharedPreferences("heart"+mPid, MODE_PRIVATE);
								sp.edit().clear().commit();
							}
							hasFailed=true;
							dismissProgressDialog();
							ToastUtil.show(ActiveDeviceByIdActivity.this, "绑定失败， 请稍后重试...");
						}
					}
				}
			});
		}
	};

	/**
	 * Shown for bind state 3. Confirming sends a follow request for mPid and mAkey in the
	 * background.
	 */
	public void showDialog() {
		final AlertDialog_EnterMessage followDialog = new AlertDialog_EnterMessage(ActiveDeviceByIdActivity.this);
		followDialog.setPositiveButton("", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				followDialog.dismiss();
				new AsyncTask<String, Void, String>() {
					@Override
					protected String doInBackground(String... params) {
						CSSResult<Integer, String> followApply = HttpUtils.newInstance(getBaseContext()).follow_req(mPid, mAkey);
						// Maps the call to a string for onPostExecute: the body on 200, "-1" on
						// status -1, and "400" for any other status.
						return (followApply.getStatus()== 200) ?
								followApply.getResp()
								: ((followApply.getStatus()==-1)?"-1":"400");
					}
					protected void onPostExecute(String result ){
						super.onPostExecute(result);
						if("-1".equals(result) ){
							ToastUtil.show(getBaseContext(), "网络连接错误，请检查网络连接");
							return;
						}else if ("400".equals(result)) {
							ToastUtil.show(getBaseContext(), "信息发送失败请重新发送");
						} else{
							try {
								JSONObject json = new JSONObject(result);
								String state = json.optString("state");
								// Only state "0" leaves this screen, passing the id, the account,
								// the code and simCode to the verification screen. States 1 to 8
								// show toasts, and other states or malformed JSON do nothing
								// visible.
								if("0".equals(state)){
									Intent intent = new Intent(getApplicationContext(),Activity_InputVerifyNumber.class);
									String id = json.optString("id");
									String account = json.optString("account");
									intent.putExtra("id", id);
									intent.putExtra("account", account);
									intent.putExtra("ak",mAkey);
									intent.putExtra("simcode", simCode);
									startActivity(intent);
									finish();
								}else if("1".equals(state)){
									ToastUtil.show(getApplicationContext(), "邮箱格式");
								}else if("2".equals(state)){
									ToastUtil.show(getApplicationContext(), "qr码解析失败");
								}else if("3".equals(state)){
									ToastUtil.show(getApplicationContext(), "设备未被主帐号绑定");
								}else if("4".equals(state)){
									ToastUtil.show(getApplicationContext(), "已是主帐号");
								}else if("5".equals(state)){
									ToastUtil.show(getApplicationContext(), "子帐号数量已到上限");
								}else if("6".equals(state)){
									ToastUtil.show(getApplicationContext(), "子帐号电话号码格式不对");
								}else if("7".equals(state)){
									ToastUtil.show(getApplicationContext(), "主帐号电话号码格式不对");
								}else if("8".equals(state)){
									ToastUtil.show(getApplicationContext(), "你已关注该设备");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}.execute();
			}
		});
		followDialog.setNegativeButton("", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				followDialog.dismiss();
			}
		});
	}
}
