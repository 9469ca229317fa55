/*
 * Shows the fixed common-questions screen: it sets the layout, lets Slidr close it by swiping, and
 * fills the shared title bar with a fixed title and a back icon.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.r0adkll.slidr.Slidr;

public class Activity_NormalProblem extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.renletor.kidproject.R.layout.activity_activity__normal_problem);
		Slidr.attach(this,0,0);
		initTitleBar();
	}
	/**
	 * The title and back views are looked up inside the included title bar view, and the back icon
	 * just finishes this activity.
	 */
	private void initTitleBar() {
		View inclue = findViewById(com.renletor.kidproject.R.id.titlebar_normalproblem);
		TextView tv_title = (TextView)inclue.findViewById(com.renletor.kidproject.R.id.titlebar_title);
		tv_title.setText("常见问题");
		ImageView titleback = (ImageView)inclue.findViewById(com.renletor.kidproject.R.id.titlebar_back);
		titleback.setImageResource(com.renletor.kidproject.R.drawable.icon_back);
		titleback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
}
