/*
 * Takes a phone number, starts a registration check through APP2SVSrgister.isRegister with this
 * activity's handler, and routes the user by the reply. The reply reaches handleMessage as a
 * string holding a report code and a state joined by the letter l. A 200 report with state 5 or 6
 * opens SMS_NumActivity or SMS_LogoinActivity with the number and finishes this screen; other
 * values only show a toast. A second click target fades an answer text in and out.
 */
package com.fenleto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.custom.util.RuleUtil;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.renletor.kidproject.R;
import com.renletor.kidproject.ToastUtil;

public class SMS_RandLActivity extends Activity implements View.OnClickListener {

	/**
	 * Trimmed input from the last submit that passed the length check; passed on as the number
	 * extra to whichever activity the reply opens.
	 */
	private String number;
	private Button btn_nr_ms;
	private EditText edit_nr_number;
	@SuppressLint("HandlerLeak")
	private Handler handler;
	/**
	 * Task returned by the last submit; the handler drops any reply while this task's
	 * isCancelled() is true.
	 */
	private APP2SVSrgister.IsRegisterTask register;
	private ProgressDialog dialog;
	private final int isR = 0;
	private TextView tvQuePhoneNum,tvAnswerPhoneNum;

	public SMS_RandLActivity() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (register.isCancelled())
					return; // 界面已销毁
				Log.e("sms_r", "msg:" + msg.arg1);
				// For example "200l5" splits into report "200" and state "5"; any reply without
				// exactly one l lands in the final else, which still dismisses the dialog.
				String[] s = ((String) msg.obj).split("l");
				if (s.length == 2) {
					String report = s[0];
					String state = s[1];
					dialog.dismiss();
					if ("200".equals(report)) {
						if ("5".equals(state)) {
							Intent i = new Intent(SMS_RandLActivity.this,
									SMS_NumActivity.class);
							i.putExtra("number", number);
							startActivity(i);
							finish();
						} else if ("7".equals(state)) {
							ToastUtil.show(getBaseContext(), "请确认您输入的帐号是否为有效的手机号码");
						} else if ("6".equals(state)) {
							Intent i = new Intent(SMS_RandLActivity.this,
									SMS_LogoinActivity.class);
							i.putExtra("number", number);
							startActivity(i);
							finish();
						} else {
							ToastUtil.show(getBaseContext(), "帐号或者密码出错");
						}
					} else if ("400".equals(report)) {
						ToastUtil.show(getBaseContext(), "服务器链接繁忙，请稍候再试");
					} else {
						ToastUtil.show(getBaseContext(), "网络异常");
					}
				} else {
					ToastUtil.show(getBaseContext(), "手机服务异常");
					dialog.dismiss();
				}
			};
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newactivity_register);
		SharedPreferences shared = getSharedPreferences("key",
				Context.MODE_PRIVATE);
		edit_nr_number = (EditText) findViewById(R.id.edit_nr_number);
		btn_nr_ms = (Button) findViewById(R.id.btn_nr_ms);
		tvQuePhoneNum = (TextView) findViewById(R.id.tv_aty_phone);
		tvAnswerPhoneNum = (TextView) findViewById(R.id.tv_aty_phone_answer);
		String userNum = shared.getString("userNum", "");
		edit_nr_number.setText(userNum);
		edit_nr_number.setSelection(userNum.length());

		btn_nr_ms.setOnClickListener(this);
		edit_nr_number.setOnClickListener(this);
		tvQuePhoneNum.setOnClickListener(this);
		initTitleBar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued replies so handleMessage cannot run against this destroyed activity and
		// start another screen.
		handler.removeCallbacksAndMessages(null);
		if (register != null)
			APP2SVSrgister.newInstance(this).finishTask(register);
		// A dialog still open when the activity goes away would leak its window, so it is closed
		// here.
		if (dialog != null)
			dialog.dismiss();
	}

	private void initTitleBar() {
		View titleBar = findViewById(R.id.include_nr);
		((TextView) titleBar.findViewById(R.id.titlebar_title))
				.setText(R.string.app_name);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_nr_ms:
				number = edit_nr_number.getText().toString().trim();
				// Only the length is checked, so any 11 or more characters are sent; shorter input
				// shows a toast and starts nothing.
				if (number.length() >= 11) {
					register = APP2SVSrgister.newInstance(this).isRegister(
							number, handler);
					// The dialog is created after the task starts; every reply the handler does
					// not drop dismisses it.
					dialog = new ProgressDialog(this);
					dialog.setMessage("提交数据，请稍候...");
					dialog.show();
					dialog.setCanceledOnTouchOutside(false);
				} else {
					ToastUtil.show(this, "您输入的号码少于11位");
				}
				break;

			case R.id.tv_aty_phone:
				// isShown() also needs every parent visible; a shown answer fades out and becomes
				// GONE at the end, otherwise it is made visible while fading in from alpha 0.
				if (tvAnswerPhoneNum.isShown()) {
					animateTvAnswer(tvAnswerPhoneNum,true);
				} else {
					animateTvAnswer(tvAnswerPhoneNum,false);
					tvAnswerPhoneNum.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
		}

	}

	private void animateTvAnswer(final View view, boolean isShow) {
		if (!isShow) {
			ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f)
					.setDuration(500).start();
		} else {
			ObjectAnimator oa = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
			oa.setDuration(500);
			oa.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					view.setVisibility(View.GONE);
				}
			});
			oa.start();
		}

	}

	private boolean checkNumber(String number) {
		return RuleUtil.isphone(number);
	}

}
