package com.example.customerAlertDialog;

import android.content.Context;
import android.view.View;

import com.renletor.kidproject.R;

/** Tells that no watch is bound yet. Made but not shown by itself. */
public class AlertDialog_No_device extends AlertDialog_Message {

	public AlertDialog_No_device(Context context) {
		super(context, false);
		setTitle(R.string.hint);
		setMessage(R.string.dialog_no_device);
		setPositiveButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
