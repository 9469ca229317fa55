package com.example.secondbracelet.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.welcome.SharedConfig;
import com.fenleto.SMS_RandLActivity;
import com.renletor.kidproject.R;
import com.solvefen.util.UpdateStr;
import com.solvefen.util.UpgradeManager;

/** The launcher: a welcome screen while the upgrade check runs, then the main page or the number check. */
public class WelcomeActivity extends Activity {
	/** true once the welcome screen has finished (the upgrade dialog is then not shown) */
	public static boolean isWelcomAtyFinished;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 1: go on; 0: a newer version, the upgrade dialog decides (its cancel sends 1)
			if (msg.what == 1) {
				goOn();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		isWelcomAtyFinished = false;
		UpgradeManager.autoUpgrade(this, UpdateStr.start().uri, handler);
	}

	private void goOn() {
		String user = new SharedConfig(this).GetConfig().getString("UserI", "");
		Intent intent = new Intent(this, "".equals(user) ? SMS_RandLActivity.class : MainPage.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isWelcomAtyFinished = true;
		handler.removeCallbacksAndMessages(null);
	}
}
