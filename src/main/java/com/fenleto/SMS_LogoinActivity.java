/*
 * Lets a number that already has an account sign in with its password, or reset a forgotten one.
 * The number arrives in the intent extra "number". Sign-in runs HttpUtils.login on a pool thread
 * and returns to the UI thread with the result. The reset steps go through APP2SVSrgister, whose
 * replies reach the handler as a string holding a status and a result separated by the letter l. A
 * successful sign-in stores the account and opens the main page.
 */
package com.fenleto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.HttpUtils;
import com.example.secondbracelet.activity.MainPage;
import com.renletor.kidproject.R;
import com.renletor.kidproject.ToastUtil;
import com.zendatro.API.CSSResult;

/** Signs a known number in with its password; "forgotten password" resets it with an SMS code. */
public class SMS_LogoinActivity extends Activity implements View.OnClickListener {
	private String number;
	private EditText etPsw, etCode, etNewPsw;
	private Button btnLogin;
	private View llReset;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Example: "200l0" splits into "200" and "0". Any first part other than 200 is
			// reported as a network error before what is checked.
			String[] s = ((String) msg.obj).split("l");
			if (!"200".equals(s[0])) {
				ToastUtil.show(getBaseContext(), getString(R.string.acc_network_error));
				return;
			}
			// What 20 handles the code request: result 0 reveals the reset fields.
			if (msg.what == 20) {
				// 验证码已发送
				if ("0".equals(s[1])) {
					llReset.setVisibility(View.VISIBLE);
					ToastUtil.show(getBaseContext(), getString(R.string.acc_code_sent, number));
				} else {
					ToastUtil.show(getBaseContext(), getString(R.string.acc_code_send_fail));
				}
			} else if (msg.what == 11) {
				// What 11 handles the reset: 0 hides the fields and clears the old password, 1
				// means a wrong code, and anything else a failed reset.
				if ("0".equals(s[1])) {
					llReset.setVisibility(View.GONE);
					etPsw.setText("");
					ToastUtil.show(getBaseContext(), getString(R.string.acc_psw_reset_done));
				} else if ("1".equals(s[1])) {
					ToastUtil.show(getBaseContext(), getString(R.string.acc_code_wrong));
				} else {
					ToastUtil.show(getBaseContext(), getString(R.string.acc_psw_reset_fail));
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_login);
		number = getIntent().getStringExtra("number");
		((TextView) findViewById(R.id.titlebar_title)).setText(R.string.acc_login);
		findViewById(R.id.titlebar_back).setVisibility(View.GONE);
		((TextView) findViewById(R.id.tv_login_number)).setText(number);
		etPsw = (EditText) findViewById(R.id.et_login_psw);
		etCode = (EditText) findViewById(R.id.et_reset_code);
		etNewPsw = (EditText) findViewById(R.id.et_reset_psw);
		llReset = findViewById(R.id.ll_reset);
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);
		findViewById(R.id.tv_forget_psw).setOnClickListener(this);
		findViewById(R.id.btn_reset).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			String psw = etPsw.getText().toString();
			if (psw.length() == 0) {
				ToastUtil.show(this, getString(R.string.acc_fill_all));
			} else {
				// The button stays disabled until the reply arrives, so one tap sends one request;
				// login re-enables it on every outcome.
				btnLogin.setEnabled(false);
				login(psw);
			}
			break;
		case R.id.tv_forget_psw:
			// Nothing is checked here first. The handler's what 20 branch shows the reset fields
			// once the code is sent.
			APP2SVSrgister.newInstance(this).reLosePsw(number, handler);
			break;
		case R.id.btn_reset:
			// The code is trimmed, but the new password is taken exactly as typed.
			String code = etCode.getText().toString().trim();
			String newPsw = etNewPsw.getText().toString();
			if (code.length() == 0 || newPsw.length() == 0) {
				ToastUtil.show(this, getString(R.string.acc_fill_all));
			} else {
				APP2SVSrgister.newInstance(this).reSetPsw(number, newPsw, code, handler);
			}
			break;
		default:
			break;
		}
	}

	private void login(final String psw) {
		EventHandlingPoolUtils.newInstance().execute(new Runnable() {
			@Override
			public void run() {
				// This network call blocks, hence the pool thread. The account name is
				// STR.ACC_PREFIX followed by the number.
				final CSSResult<Integer, String> result = HttpUtils.newInstance(SMS_LogoinActivity.this)
						.login(STR.ACC_PREFIX + number, psw);
				// Views may be touched only on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btnLogin.setEnabled(true);
						int status = result.getStatus();
						if (status == 200) {
							// The account is stored under the same prefixed name, with the
							// password the server just accepted.
							FilePreferenceStoreUtil.getInstance(SMS_LogoinActivity.this)
									.storeAccount(STR.ACC_PREFIX + number, psw);
							startActivity(new Intent(SMS_LogoinActivity.this, MainPage.class));
							finish();
						} else if (status == 401) {
							// 401 is read as a wrong password, and every other non-200 status as a
							// network error.
							ToastUtil.show(getBaseContext(), getString(R.string.acc_psw_wrong));
						} else {
							ToastUtil.show(getBaseContext(), getString(R.string.acc_network_error));
						}
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops replies still queued, so none reaches the handler after the activity is gone.
		handler.removeCallbacksAndMessages(null);
	}
}
