package com.example.customerAlertDialog;

import android.content.Context;

import com.renletor.kidproject.R;

/** Asks whether to send a follow request to the admin of an already bound watch. Shows itself. */
public class AlertDialog_EnterMessage extends AlertDialog_Message {

	public AlertDialog_EnterMessage(Context context) {
		super(context);
		setTitle(R.string.hint);
		setMessage(R.string.dialog_follow_request);
		btnNegative.setText(R.string.cancel);
		btnPositive.setText(R.string.dialog_send_request);
	}
}
