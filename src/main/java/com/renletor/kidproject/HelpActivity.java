/*
 * Shows the help layout under a title bar whose back arrow closes the screen, and Slidr lets a
 * swipe close it too.
 */
package com.renletor.kidproject;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.r0adkll.slidr.Slidr;

/**
 * Tells where a watch's device ID and security code are found.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		Slidr.attach(this, 0, 0);
		// The title and back views are looked up inside this screen's title bar view, because
		// other screens' title bars use the same ids.
		View titleBar = findViewById(R.id.titleBar_help);
		TextView title = (TextView) titleBar.findViewById(R.id.titlebar_title);
		ImageView back = (ImageView) titleBar.findViewById(R.id.titlebar_back);
		title.setText(R.string.dev_help_title);
		back.setImageResource(R.drawable.icon_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
