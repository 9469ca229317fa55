/*
 * Shows a heart-reward goal for one device: a target total, a running count and an award text. The
 * fragment loads these from the server, stores them in per-device SharedPreferences, and pushes
 * changes back with an upload followed by an SMS. Startup reads the preferences, checks the
 * network and downloads the server's values. Each tap adds a heart and restarts a 3-second timer.
 * When the timer fires, a confirmation dialog leads to UpdateAwardInfoTask, which uploads and then
 * sends "love:<count>". The result broadcast either makes the count the new rollback point in
 * oldCount or offers a resend or a rollback.
 */
package com.example.secondbracelet.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavia.view.FlakeView;
import com.custom.util.CheckInternetUtils;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.HttpUtils;
import com.custom.util.PidJudgeUtils;
import com.example.customerAlertDialog.AlertDialog_Award;
import com.example.customerAlertDialog.AlertDialog_AwardBaby_c;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.push.DemoApplication;
import com.zendatro.API.CSSResult;
import com.renletor.kidproject.R;
import com.renletor.kidproject.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AwardAnHuiTelFragment extends Fragment implements View.OnClickListener {

	/**
	 * Goal count and running count are floats but only ever hold whole numbers, so state() can
	 * compare them with ==.
	 */
	private float hearttotal;
	private float currentCount;
	private String str_award;
	private Button btn_addheart;
	private TextView text_title, text_award, text_num, text_ke, text_w1,
			text_w2, text_r;
	private ImageView img_b;
	private Timer timer;

	private ProgressDialog mProgressDialog;
	private boolean isTimering;
	/**
	 * True when the send timer was already cancelled, by its own task or by onPause, so addHeart
	 * only drops the reference instead of cancelling again.
	 */
	private boolean isTimerCanecl;
	private FlakeView mFlakeView;
	/**
	 * The last count known to be loaded or sent, which cancelled dialogs and failed uploads
	 * restore into currentCount.
	 */
	private float oldCount;
	// What a reset cleared, until it goes through; resetAward is null when no reset is pending.
	private float resetTotal, resetCount;
	private String resetAward;
	private View layout;

	/**
	 * Values returned by state() and switched on in onClick and reflashUI.
	 */
	private final int unSET = 0;
	private final int isSunC = 1;
	private final int isSisC = 2;
	/**
	 * Set by onPause when a send was still pending, so onStart can show the confirmation the user
	 * missed.
	 */
	private boolean smsNoSend;

	/**
	 * Both are cleared to empty and 0 whenever addAwardAndNum accepts a new target.
	 */
	public String once_award;
	public int once_total;

	/**
	 * Receives the result of the SMS sent by sendSms; getResultCode carries the outcome.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action_msm_send")) {
				mProgressDialog.dismiss();
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					// 短信发送成功
					oldCount = currentCount;
					ToastUtil.show(getActivity(), "发送成功");
					break;
				default:
					// Read from the broadcast extras under the key that sendSms puts in its
					// bundle, so a resend repeats the same value.
					final int count = intent.getExtras().getInt("count");
					final AlertDialog_Message adMsg = new AlertDialog_Message(
							getActivity());
					adMsg.setTitle("提示");
					adMsg.setMessage("信息发送失败！");
					adMsg.setNegativeButton("取消", new View.OnClickListener() {
						public void onClick(View v) {
							// Cancelling after a failed SMS rolls the count back and uploads the
							// rolled-back value without an SMS, so the server matches what the
							// device last received.
							currentCount = oldCount;
							reflashUI();
							dialog2update("更新服务器数据...");
							new UpdateAwardInfoTask(false).execute();
							adMsg.dismiss();
						}
					});
					adMsg.setPositiveButton("重发", new View.OnClickListener() {
						public void onClick(View v) {
							dialog2update("发送短信");
							Log.wtf("发送短信", "simcode:" + DemoApplication.simCode);
							sendSms(DemoApplication.simCode, count);
							adMsg.dismiss();
						}
					});
					break;
				}
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The receiver registered here is unregistered in onDestroy, pairing the two over the
		// view's lifetime.
		layout = inflater.inflate(R.layout.fragment_award, container, false);
		initUi();
		checkInternet();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_msm_send");
		getActivity().registerReceiver(mReceiver, filter);
		return layout;
	}

	@Override
	public void onStart() {
		// Replays the send confirmation that onPause deferred by cancelling the timer.
		if (smsNoSend) {
			smsNoSend = false;
			showSenSmsDialog();
		}
		super.onStart();
	}

	private void initUi() {
		FrameLayout container = (FrameLayout) layout
				.findViewById(R.id.container);
		text_r = (TextView) layout.findViewById(R.id.text_r);
		text_title = (TextView) layout.findViewById(R.id.text_title);
		text_award = (TextView) layout.findViewById(R.id.text_award);
		text_num = (TextView) layout.findViewById(R.id.text_num);
		text_ke = (TextView) layout.findViewById(R.id.text_ke);

		text_w1 = (TextView) layout.findViewById(R.id.text_w1);
		text_w2 = (TextView) layout.findViewById(R.id.text_w2);
		text_r = (TextView) layout.findViewById(R.id.text_r);
		btn_addheart = (Button) layout.findViewById(R.id.addheart);

		img_b = (ImageView) layout.findViewById(R.id.img_b);
		mFlakeView = new FlakeView(getActivity());
		container.addView(mFlakeView);

		btn_addheart.setOnClickListener(this);

		// Needs the views found above, because reflashUI writes to them.
		getSharedInfo();

	}

	/**
	 * Retry calls this method again; cancel closes the whole activity.
	 */
	private void checkInternet() {
		CheckInternetUtils newIntance = CheckInternetUtils.newIntance();
		boolean isInternet = newIntance.cheack(getActivity());
		if (isInternet) {
			bolloonAnimation();
			// The download overwrites the locally stored values with the server's.
			new DownLoadAwardInfoTask().execute();
		} else {
			final AlertDialog_Message showDialog = newIntance.showDialog();
			showDialog.setPositiveButton("重试", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog.dismiss();
					checkInternet();
				}
			});
			showDialog.setNegativeButton("取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog.dismiss();
					getActivity().finish();
				}

			});
		}
	}

	private void bolloonAnimation() {
		mFlakeView.addFlakes(3);
	}

	private void getSharedInfo() {
		SharedPreferences prefs = getSharedPrefs();
		// The defaults of 0, 0 and "" make state() report the unset state when nothing is stored.
		hearttotal = prefs.getFloat("hearttotal", 0);
		currentCount = prefs.getFloat("counted", 0);
		str_award = prefs.getString("award", "");

		oldCount = currentCount;
		reflashUI();
	}

	private SharedPreferences getSharedPrefs() {
		// One preferences file per device id, so each device keeps its own target.
		return getActivity().getSharedPreferences(
				"heart" + DemoApplication.getInstance().deviceId,
				Context.MODE_PRIVATE);
	}

	@Override
	public void onClick(View v) {
		// Unset opens the target dialog, in progress adds a heart, and reached offers the
		// award/reset dialog.
		switch (state()) {
		case unSET:
			m_unSET();
			showmyDialog();
			break;
		case isSunC:
			addHeart();
			break;
		case isSisC:
			m_isSisC();
			checktoreflash();
			break;
		default:
			break;
		}

	}

	private void addHeart() {
		// Example: with a total of 10 and a count of 9, a tap makes the count 10, and reflashUI
		// then shows the reached state.
		currentCount++;
		bolloonAnimation();// 气球升空的动画
		reflashUI();
		isTimering = true;

		// Each tap cancels the pending timer before scheduling a new one, so taps at 0s, 1s and 2s
		// produce a single confirmation at about 5s.
		if ((isTimerCanecl)) {
			timer = null;
			Log.wtf("btn", "isCancel");
			isTimerCanecl = false;
		} else if (!isTimerCanecl && (timer != null)) {
			timer.cancel();
			timer = null;
			Log.wtf("btn", "!isCancel && timer != null");
		}
		timer = new Timer();
		// SendMsmTimerTask records the timer assigned just above as its owner, so only this newest
		// timer's task can act.
		timer.schedule(new SendMsmTimerTask(), 3000);
	}

	/**
	 * Confirming uploads the count and then sends the SMS; cancelling or backing out restores
	 * oldCount and drops the taps made since the last send.
	 */
	private void showSenSmsDialog() {
		final AlertDialog_Message adMsgSms;
		adMsgSms = new AlertDialog_Message(getActivity());
		adMsgSms.setTitle("提示");
		adMsgSms.setMessage(getString(R.string.app_name) + "将通过发送短信来更新设备的爱心数量，确定发送？");
		adMsgSms.setPositiveButton("确定", new View.OnClickListener() {
			public void onClick(View v) {
				dialog2update("更新服务器数据...");
				new UpdateAwardInfoTask(true).execute();
				adMsgSms.dismiss();
			}
		});
		adMsgSms.setNegativeButton("取消", new View.OnClickListener() {
			public void onClick(View v) {
				currentCount = oldCount;
				reflashUI();
				adMsgSms.dismiss();
			}
		});
		adMsgSms.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				currentCount = oldCount;
				reflashUI();
			}
		});
	}

	/**
	 * Does nothing while a send timer is pending; reset starts clearLocAndSvs.
	 */
	private void checktoreflash() {
		if (!isTimering) {
			final AlertDialog_Award adAward = new AlertDialog_Award(
					getActivity());
			adAward.setCanceledOnTouchOutside(false);
			adAward.setTitle(R.string.award);
			adAward.setTitleIconRes(R.drawable.qiqiu1);
			adAward.setMessage(R.string.mission_complete_reminder);
			adAward.setNegativeButton(R.string.reset, new View.OnClickListener() {
				public void onClick(View v) {
					clearLocAndSvs();
					adAward.dismiss();
				}
			});
			adAward.setPositiveButton(R.string.award_first, new View.OnClickListener() {
				public void onClick(View v) {
					adAward.dismiss();
				}
			});
		}
	}

	private void showmyDialog() {
		AlertDialog_AwardBaby_c awardDialog = new AlertDialog_AwardBaby_c(
				getActivity());
		awardDialog.show();
	}

	private void reflashUI() {
		switch (state()) {
		case unSET:
			m_unSET();
			break;
		case isSunC:
			m_isSunC();
			break;
		case isSisC:
			m_isSisC();
			break;
		default:
			break;
		}
	}

	// 0: no target set, 1: target in progress, 2: target reached
	private int state() {
		int state = 0;
		if (hearttotal == 0 && currentCount == 0 && "".equals(str_award)) {
			img_b.setImageResource(R.drawable.qiqiu_null);
			text_num.setTextColor(Color.parseColor("#ff5555"));
			text_ke.setTextColor(Color.parseColor("#ff5555"));
		} else if (hearttotal != 0 && hearttotal != currentCount
				&& !"".equals(str_award)) {
			img_b.setImageResource(R.drawable.qiqiu_qq);
			text_num.setTextColor(Color.parseColor("#ffffff"));
			text_ke.setTextColor(Color.parseColor("#ffffff"));
			state = 1;
		} else if (hearttotal != 0 && currentCount != 0
				&& hearttotal == currentCount && !"".equals(str_award)) {
			img_b.setImageResource(R.drawable.qiqiu_qq);
			text_num.setTextColor(Color.parseColor("#ffffff"));
			text_ke.setTextColor(Color.parseColor("#ffffff"));
			state = 2;
		}
		return state;
	}

	private void m_isSisC() {
		btn_addheart.setText(R.string.fulfill_wish);
		text_title.setText(getString(R.string.achieve_target)
				+ (int) hearttotal + getString(R.string._note_for_child_award));
		text_award.setText("" + str_award);
		text_num.setText("" + (int) currentCount);

		if (!text_title.isShown())
			text_title.setVisibility(View.VISIBLE);
		if (!text_award.isShown())
			text_award.setVisibility(View.VISIBLE);

		text_r.setText("100%");
		text_w1.setText(R.string.target_complete);
		text_w2.setText(R.string.award_baby);
	}

	private void m_isSunC() {
		btn_addheart.setText(R.string.award_heart);
		text_title.setText(getString(R.string.achieve_target)
				+ (int) hearttotal + getString(R.string._note_for_child_award));
		text_award.setText("" + str_award);
		text_num.setText("" + (int) currentCount);

		if (!text_title.isShown())
			text_title.setVisibility(View.VISIBLE);
		if (!text_award.isShown())
			text_award.setVisibility(View.VISIBLE);

		text_w1.setText(R.string.target_uncomplete);
		text_w2.setText(R.string.remeber_to_award_baby);
		// Rounds to the nearest percent with Math.rint: a count of 1 out of 3 gives 33.33, shown
		// as "33%". A count of 1 out of 8 gives 12.5, which rounds half to even, so "12%".
		text_r.setText(((int) (Math.rint(currentCount / hearttotal * 100))
				+ "%"));
	}

	private void m_unSET() {
		if (text_title.isShown())
			text_title.setVisibility(View.INVISIBLE);
		if (text_award.isShown())
			text_award.setVisibility(View.INVISIBLE);

		text_num.setText("0");
		btn_addheart.setText(R.string.set_award_target);
		text_w1.setText(R.string.set_target_);
		text_w2.setText(R.string.make_yourbaby_grow_faster);
		text_r.setText("0%");

	}

	public void addAwardAndNum(int num, String awardstr) {
		// Nonzero num and an award of at least two characters are required; anything else is
		// ignored. A new target restarts the count, and its rollback point, at 0 and is uploaded
		// without an SMS.
		if (num != 0 && awardstr != null && !"".equals(awardstr)
				&& awardstr.length() > 1) {
			hearttotal = num;
			str_award = awardstr;
			currentCount = 0;
			oldCount = 0;
			once_award = "";
			once_total = 0;
			Log.wtf("AddAwordAndNum", "hearttotal:" + hearttotal + "counted:"
					+ currentCount);
			dialog2update("更新服务器数据...");
			new UpdateAwardInfoTask(false).execute();
			reflashUI();
		}
	}

	/**
	 * Local values are zeroed first, and then the SMS confirmation is asked for; what they were is
	 * put back when the reset is cancelled or its upload fails.
	 */
	private void clearLocAndSvs() {
		resetTotal = hearttotal;
		resetCount = currentCount;
		resetAward = str_award;
		currentCount = 0;
		hearttotal = 0;
		str_award = "";
		reflashUI();
		cleanAwardInfo();
	}

	private void cleanAwardInfo() {
		final AlertDialog_Message adMsg = new AlertDialog_Message(getActivity());
		adMsg.setTitle("提示");
		adMsg.setMessage(getString(R.string.app_name) + "将发送短信来重置设备的爱心数量，确定发送？");
		adMsg.setPositiveButton("确定", new View.OnClickListener() {
			public void onClick(View v) {
				dialog2update("更新服务器数据...");
				// Uploads the zeroed values and then sends the SMS, which carries love:0.
				new UpdateAwardInfoTask(true).execute();
				adMsg.dismiss();
			}
		});
		adMsg.setNegativeButton("取消", new View.OnClickListener() {
			public void onClick(View v) {
				// Declining or backing out puts back the total, count and award saved by
				// clearLocAndSvs.
				undoReset();
				adMsg.dismiss();
			}
		});
		adMsg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				undoReset();
			}
		});
	}

	private void undoReset() {
		hearttotal = resetTotal;
		currentCount = resetCount;
		str_award = resetAward;
		// Null marks no reset as pending, so a later failed upload rolls back only the count.
		resetAward = null;
		reflashUI();
	}

	public void onStop() {
		// Persists the values that the next getSharedInfo reads.
		setSharedInfo();
		super.onStop();
	}

	public void onDestroy() {
		// Matches the registration in onCreateView.
		getActivity().unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void setSharedInfo() {
		Log.e("", "hearttotal: " + hearttotal + "   str_award: " + str_award
				+ "  counted:" + currentCount);
		SharedPreferences.Editor edit = getSharedPrefs().edit();
		// The keys must stay the same as those read in getSharedInfo.
		edit.putFloat("hearttotal", hearttotal);
		edit.putString("award", str_award);
		edit.putFloat("counted", currentCount);
		edit.commit();
	}

	/**
	 * The constructor runs on the caller's thread: it copies the current values and shows the
	 * progress dialog before the request is sent in the background.
	 */
	class DownLoadAwardInfoTask extends
			AsyncTask<String, Void, CSSResult<Integer, byte[]>> {
		private String deviceId;
		private float heartTotal;
		private float count;
		private String awardStr;

		public DownLoadAwardInfoTask() {
			this.deviceId = DemoApplication.getInstance().deviceId;
			this.heartTotal = hearttotal;
			this.count = currentCount;
			this.awardStr = str_award;
			dialog2update("更新本地数据...");
		}

		@Override
		protected CSSResult<Integer, byte[]> doInBackground(String... params) {
			return HttpUtils.newInstance(getActivity()).getAwardInfo(deviceId,
					heartTotal, count, awardStr);
		}

		@Override
		protected void onPostExecute(CSSResult<Integer, byte[]> result) {
			super.onPostExecute(result);
			if (result != null) {
				switch (result.getStatus()) {
				case 200:
					String json = new String(result.getResp());
					try {
						JSONObject jsonObj = new JSONObject(json);
						// A missing key falls back to the unset value for that field.
						if (jsonObj.has("total"))
							hearttotal = (float) jsonObj.getDouble("total");
						else
							hearttotal = 0;
						if (jsonObj.has("count"))
							currentCount = (float) jsonObj.getDouble("count");
						else
							currentCount = 0;
						if (jsonObj.has("award"))
							str_award = jsonObj.getString("award");
						else
							str_award = "";
						oldCount = currentCount; // the loaded count is the rollback point
						Log.wtf("AwardInfo********", "hearttotal:" + hearttotal
								+ " >>currentCount:" + currentCount
								+ " >>str_award:" + str_award);
						reflashUI();
						// Stores the server's values at once, so they survive even if onStop is
						// never reached.
						setSharedInfo();
						mProgressDialog.dismiss();
					} catch (JSONException e) {
						e.printStackTrace();
						mProgressDialog.dismiss();
					}
					break;
				default:
					ToastUtil.show(getActivity(), "数据获取失败");
					mProgressDialog.dismiss();
					break;
				}
			} else {
				mProgressDialog.dismiss();
				// A null result zeroes all three values and stores them.
				hearttotal = 0;
				currentCount = 0;
				str_award = "";
				setSharedInfo();
				mProgressDialog.dismiss();
			}
		}
	}

	class UpdateAwardInfoTask extends
			AsyncTask<String, Void, CSSResult<Integer, Boolean>> {
		private String deviceId;
		private float heartTotal;
		private float count;
		private String awardStr;
		private String simCode;
		private boolean isSendSms;

		/**
		 * Copies the values at construction, so taps made while the request runs do not change
		 * what this upload sends or the count its SMS carries.
		 */
		public UpdateAwardInfoTask(boolean isSendSms) {
			this.isSendSms = isSendSms;
			this.deviceId = DemoApplication.getInstance().deviceId;
			this.simCode = DemoApplication.getInstance().simCode;
			this.heartTotal = hearttotal;
			this.count = currentCount;
			this.awardStr = str_award;
		}

		@Override
		protected CSSResult<Integer, Boolean> doInBackground(String... params) {
			return HttpUtils.newInstance(getActivity()).setAwardInfo(deviceId,
					heartTotal, count, awardStr);
		}

		@Override
		protected void onPostExecute(CSSResult<Integer, Boolean> result) {
			super.onPostExecute(result);
			Log.wtf("getStatus:" + result.getStatus(),
					"getResp" + result.getResp());
			switch (result.getStatus()) {
			case 200:
				if (result.getResp()) {
					// A successful upload commits any pending reset, so it can no longer be
					// undone.
					resetAward = null;
					ToastUtil.show(getActivity(), "数据上传成功");
					if (isSendSms) {
						mProgressDialog.setMessage("发送短信...");
						// Falls back to the SIM code stored for this device and caches it in
						// DemoApplication for later sends.
						if (simCode == null || "".equals(simCode)) {
							simCode = FilePreferenceStoreUtil.getInstance(getActivity())
									.getCurrentDeviceSimCode(deviceId);
							Log.wtf("firstget", "simCode:" + simCode);
							DemoApplication.getInstance().simCode = simCode;
							Log.wtf("secendget", "simCode:" + DemoApplication.getInstance().simCode);
						}
						if (simCode != null && !"".equals(simCode)) {
							// Sends the count copied when the task was created, not the live
							// count.
							sendSms(simCode, count);
						} else {
							mProgressDialog.dismiss();
						}
					} else {
						mProgressDialog.dismiss();
					}

				}
				break;
			// Any status other than 200 reverts the count to the last sent value, or undoes a reset.
			default:
				mProgressDialog.dismiss();
				if (resetAward != null) {
					undoReset();
				} else {
					currentCount = oldCount;
					reflashUI();
				}
				ToastUtil.show(getActivity(), "数据上传失败");
				break;
			}
		}
	}

	/**
	 * Uses one ProgressDialog, created on first use; later calls only change its message and show
	 * it if hidden.
	 */
	public void dialog2update(String update) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(update);
		if (!mProgressDialog.isShowing())
			mProgressDialog.show();
	}

	private void sendSms(String simCode, float count) {
		Bundle bundle = new Bundle();
		// Truncates the float to an int, so a count of 7 sends "love:7".
		int c = (int) count;
		bundle.putInt("count", c);
		PidJudgeUtils.sendMsmToWatch(getActivity(), simCode, "love:"
				+ c, bundle);
	}

	class SendMsmTimerTask extends TimerTask {
		// A pause or a later tap replaces the timer before the posted runnable runs; then this
		// task's turn is over.
		private final Timer owner = timer;

		@Override
		public void run() {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A stale task from a replaced or cancelled timer returns without acting.
					if (timer != owner)
						return;
					showSenSmsDialog();
					Log.e("AwardAnHuiTelFragment:","currentCount>>>>>>"+ currentCount + "<<oldCount>>>>"+ oldCount);
					isTimering = false;
					// Tells the next addHeart that this timer is already cancelled.
					isTimerCanecl = true;
					timer.cancel();
					timer = null;
				}
			});
		}
	}

	@Override
	public void onPause() {
		// Cancels a pending send and defers it to onStart through smsNoSend.
		if (timer != null) {
			smsNoSend = true;
			timer.cancel();
			timer = null;
			isTimering = false;
			isTimerCanecl = true;
		}
		super.onPause();
	}

	public void finish() {
		// Drops taps not yet confirmed, so the onStop that follows finishing stores the last sent
		// count.
		if (isTimering) {
			currentCount = oldCount;
			isTimering = false;
		}
		getActivity().finish();
	}
}
