package com.example.customerAlertDialog;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;

/** The message dialog for a multi-line result: the message is left-aligned and scrolls. */
public class AlertDialog_Message2 extends AlertDialog_Message {

	public AlertDialog_Message2(Context context) {
		super(context);
		tvMessage.setGravity(Gravity.LEFT);
		tvMessage.setMaxLines(12);
		tvMessage.setMovementMethod(new ScrollingMovementMethod());
	}
}
