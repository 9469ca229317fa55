package com.example.customerAlertDialog;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;

import com.renletor.kidproject.R;

/** Asks for a phone number: the watch's own number, or a number to invite. Shows itself. */
public class AlertDialog_InsertWatchNum extends AlertDialog_Message {

	public AlertDialog_InsertWatchNum(Context context) {
		super(context);
		setTitle(R.string.dialog_insert_watch_num);
		etOne.setHint(R.string.dialog_num_hint);
		etOne.setInputType(InputType.TYPE_CLASS_PHONE);
		etOne.setVisibility(View.VISIBLE);
	}

	/** The most characters the number may have. */
	public void setEditTextLimit(int length) {
		etOne.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
	}

	public void setMiddleButton(String text, View.OnClickListener listener) {
		setButton(btnMiddle, text, listener);
	}

	public String getInserNum() {
		return etOne.getText().toString().trim();
	}
}
