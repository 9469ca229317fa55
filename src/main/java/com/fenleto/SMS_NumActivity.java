/*
 * Finishes registering a number that was sent an SMS code. The user enters the code and the
 * password twice, and APP2SVSrgister.register sends them. The reply comes back to the handler as a
 * status and a result separated by the letter l. Result 0 stores the account under the prefixed
 * number and opens the main page.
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

import com.custom.util.FilePreferenceStoreUtil;
import com.example.secondbracelet.activity.MainPage;
import com.renletor.kidproject.R;
import com.renletor.kidproject.ToastUtil;

/** Registers a new number: the SMS code sent to it and a password, then signed in. */
public class SMS_NumActivity extends Activity implements View.OnClickListener {
	private String number;
	private EditText etCode, etPsw, etPsw2;
	private Button btnRegister;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only the register reply, what 10, is handled here.
			if (msg.what != 10)
				return;
			// The button is re-enabled for every reply, so a failed attempt can be repeated.
			btnRegister.setEnabled(true);
			String[] s = ((String) msg.obj).split("l");
			if (!"200".equals(s[0])) {
				ToastUtil.show(getBaseContext(), getString(R.string.acc_network_error));
			} else if ("0".equals(s[1])) {
				// The password is read again from the field when the reply arrives.
				String psw = etPsw.getText().toString();
				FilePreferenceStoreUtil.getInstance(SMS_NumActivity.this).storeAccount(STR.ACC_PREFIX + number, psw);
				startActivity(new Intent(SMS_NumActivity.this, MainPage.class));
				finish();
			} else if ("1".equals(s[1])) {
				ToastUtil.show(getBaseContext(), getString(R.string.acc_code_wrong));
			} else {
				ToastUtil.show(getBaseContext(), getString(R.string.acc_register_fail));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_num);
		number = getIntent().getStringExtra("number");
		((TextView) findViewById(R.id.titlebar_title)).setText(R.string.acc_register);
		findViewById(R.id.titlebar_back).setVisibility(View.GONE);
		((TextView) findViewById(R.id.tv_num_hint)).setText(getString(R.string.acc_code_sent, number));
		etCode = (EditText) findViewById(R.id.et_num_code);
		etPsw = (EditText) findViewById(R.id.et_num_psw);
		etPsw2 = (EditText) findViewById(R.id.et_num_psw2);
		btnRegister = (Button) findViewById(R.id.btn_num_register);
		btnRegister.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String code = etCode.getText().toString().trim();
		String psw = etPsw.getText().toString();
		// Empty fields are checked first, then mismatched passwords, before anything is sent. The
		// code is trimmed, and the passwords are compared exactly.
		if (code.length() == 0 || psw.length() == 0) {
			ToastUtil.show(this, getString(R.string.acc_fill_all));
		} else if (!psw.equals(etPsw2.getText().toString())) {
			ToastUtil.show(this, getString(R.string.acc_psw_differ));
		} else {
			btnRegister.setEnabled(false);
			APP2SVSrgister.newInstance(this).register(number, psw, code, handler);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes queued replies, so the handler does not act on a closed page.
		handler.removeCallbacksAndMessages(null);
	}
}
