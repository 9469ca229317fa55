package com.example.customerAlertDialog;

import android.content.Context;
import android.view.View;

/** The message dialog with an icon beside its title, used when an award target is reached. */
public class AlertDialog_Award extends AlertDialog_Message {

	public AlertDialog_Award(Context context) {
		super(context);
	}

	public void setTitleIconRes(int resId) {
		ivIcon.setImageResource(resId);
		ivIcon.setVisibility(View.VISIBLE);
	}
}
