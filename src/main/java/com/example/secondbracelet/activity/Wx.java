/*
 * Shows the WeChat account page under a title bar. The bar's title is set to the more_wx string,
 * and its back button closes the activity through finish.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renletor.kidproject.R;

/**
 * About the official WeChat account.
 */
public class Wx extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wx);
		View titleBar = findViewById(R.id.titleBar_wx);
		((TextView) titleBar.findViewById(R.id.titlebar_title)).setText(R.string.more_wx);
		titleBar.findViewById(R.id.titlebar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
