package com.renletor.kidproject;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.secondbracelet.activity.ActiveDeviceByIdActivity;
import com.r0adkll.slidr.Slidr;

/**
 * Start of adding a watch: tells when none is bound yet and leads to binding by ID and security
 * code. The binding screens finish it through instance once they are done.
 */
public class StartAddNewDevice extends Activity {
	/** The screen last created; it is kept so that a finished flow can still call finish(). */
	public static StartAddNewDevice instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_add_device);
		Slidr.attach(this, 0, 0);
		instance = this;

		View titleBar = findViewById(R.id.titleBar_add_device);
		TextView title = (TextView) titleBar.findViewById(R.id.titlebar_title);
		ImageView back = (ImageView) titleBar.findViewById(R.id.titlebar_back);
		title.setText(R.string.dev_add_device);
		back.setImageResource(R.drawable.icon_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (getIntent().getBooleanExtra("nodevice", false)) {
			findViewById(R.id.tv_nodevice).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.btn_add_device).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(StartAddNewDevice.this, ActiveDeviceByIdActivity.class));
			}
		});
	}
}
