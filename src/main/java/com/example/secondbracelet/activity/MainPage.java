/*
 * The main menu. It adds itself to the application's activity list, so finishActivities closes it
 * too, and hides the back arrow. Its three buttons start the map, the chat and the more screen.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.push.DemoApplication;
import com.renletor.kidproject.R;

/** The main page: leads to the map, the chat and the more screens. */
public class MainPage extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_page);
		// a double back on the map closes this page too
		DemoApplication.getInstance().activities.add(this);
		((TextView) findViewById(R.id.titlebar_title)).setText(R.string.app_name);
		findViewById(R.id.titlebar_back).setVisibility(View.GONE);
		findViewById(R.id.btn_main_map).setOnClickListener(this);
		findViewById(R.id.btn_main_chat).setOnClickListener(this);
		findViewById(R.id.btn_main_more).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each button starts its screen on top of this page, which stays below in the back stack.
		case R.id.btn_main_map:
			startActivity(new Intent(this, ConstantlymonitorActivity.class));
			break;
		case R.id.btn_main_chat:
			startActivity(new Intent(this, InteractiveBabyActivity.class));
			break;
		case R.id.btn_main_more:
			startActivity(new Intent(this, MoreSetting.class));
			break;
		default:
			break;
		}
	}
}
