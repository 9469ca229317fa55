package com.example.customerAlertDialog;

import android.content.Context;
import android.text.InputType;
import android.view.View;

import com.renletor.kidproject.R;

/** Asks for a name and a phone number of the watch's contact list. Shows itself. */
public class AlertDialog_AddPhoneNum extends AlertDialog_Message {

	public AlertDialog_AddPhoneNum(Context context) {
		super(context);
		setTitle(R.string.dialog_add_member);
		etOne.setHint(R.string.dialog_name_hint);
		etOne.setVisibility(View.VISIBLE);
		etTwo.setHint(R.string.dialog_num_hint);
		etTwo.setInputType(InputType.TYPE_CLASS_PHONE);
		etTwo.setVisibility(View.VISIBLE);
	}

	/** Fills in the member being edited. */
	public void setEditTextInfo(String name, String number) {
		etOne.setText(name);
		etTwo.setText(number);
	}

	public String getInserName() {
		return etOne.getText().toString().trim();
	}

	public String getInserNum() {
		return etTwo.getText().toString().trim();
	}
}
