package com.example.customerAlertDialog;

import android.content.Context;

import com.renletor.kidproject.R;

/**
 * Picks the watch's time format: the negative button is 12-hour, the positive one 24-hour; the
 * chosen one is marked. Shows itself.
 */
public class AlertDialog_SelectTimeFormat extends AlertDialog_Message {

	public AlertDialog_SelectTimeFormat(Context context) {
		super(context);
		setTitle(R.string.dialog_time_format);
		btnNegative.setText(R.string.dialog_time_12);
		btnPositive.setText(R.string.dialog_time_24);
	}

	/** Marks the format whose label ("12小时制" or "24小时制") is given. */
	public void setUI(String format) {
		btnNegative.setSelected(getContext().getString(R.string.dialog_time_12).equals(format));
		btnPositive.setSelected(getContext().getString(R.string.dialog_time_24).equals(format));
	}
}
