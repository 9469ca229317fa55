/*
 * Shows three per-account settings: the gesture lock, route drawing on the map, and signing out.
 * The lock checkbox never saves anything itself. A tap opens LokerSettingActivity with the state
 * the user asked for, and the result code decides what the box shows afterwards. The route
 * checkbox writes its value to the "drawline" preferences as soon as it changes. Both preference
 * keys are the signed-in user name plus a suffix.
 */
package com.renletor.kidproject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.custom.util.LogoutAccount;
import com.example.welcome.SharedConfig;

/**
 * System settings: the gesture lock (set and cleared in LokerSettingActivity), whether the map
 * draws the route, and signing out.
 */
public class SystemSetting extends Activity implements View.OnClickListener {
	private CheckBox cbLock, cbDrawLine;
	private String username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_setting);
		View titleBar = findViewById(R.id.titleBar_setting);
		((TextView) titleBar.findViewById(R.id.titlebar_title)).setText(R.string.more_system_setting);
		titleBar.findViewById(R.id.titlebar_back).setOnClickListener(this);
		// This name prefixes both per-user keys, so each account on the phone keeps its own lock
		// and route settings.
		username = new SharedConfig(this).GetConfig().getString("UserI", null);

		cbLock = (CheckBox) findViewById(R.id.cb_lock);
		// The box starts from the stored flag and not from any earlier tap.
		cbLock.setChecked(isLockOn());
		cbLock.setOnClickListener(this);

		// 是否画线路，地图页读取
		final SharedPreferences line = getSharedPreferences("drawline", Context.MODE_PRIVATE);
		cbDrawLine = (CheckBox) findViewById(R.id.cb_drawline);
		// The default of true means the route is drawn until this user turns it off.
		cbDrawLine.setChecked(line.getBoolean(username + "line", true));
		cbDrawLine.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes before returning, so the map screen reads the new value the next
				// time it loads it.
				line.edit().putBoolean(username + "line", isChecked).commit();
			}
		});
		findViewById(R.id.btn_logout).setOnClickListener(this);
	}

	/** The per-user flag LokerSettingActivity writes. */
	private boolean isLockOn() {
		return getSharedPreferences("key", Context.MODE_PRIVATE).getBoolean(username + "key", false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.cb_lock:
			// true: set a pattern, false: clear it
			Intent intent = new Intent(this, LokerSettingActivity.class);
			// By the time onClick runs, the CheckBox has already toggled, so this is the state the
			// user is asking for, not the one stored.
			intent.putExtra("isChecked", cbLock.isChecked());
			startActivityForResult(intent, 1);
			break;
		case R.id.btn_logout:
			LogoutAccount.logoutAccount(this);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch uses resultCode, not requestCode, because this screen only starts one kind of
		// request.
		switch (resultCode) {
		// 关闭：clearsec false 已关闭，true 五次错误仍开启
		case 18:
			// Code 18 must come with data that holds the extra; without it, the box reads
			// unchecked.
			cbLock.setChecked(data.getBooleanExtra("clearsec", false));
			break;
		// 已开启
		case 19:
			cbLock.setChecked(true);
			break;
		// 返回：恢复原状态
		case 20:
		default:
			// Any other code, including a plain back press (RESULT_CANCELED), shows the stored
			// flag again so the box matches what was saved.
			cbLock.setChecked(isLockOn());
			break;
		}
	}
}
