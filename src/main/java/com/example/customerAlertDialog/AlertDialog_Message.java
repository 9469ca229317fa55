package com.example.customerAlertDialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renletor.kidproject.R;

/**
 * The app's message dialog: a title, a message and up to three buttons. It shows itself when
 * made; a button stays hidden until it is set. The other dialogs of this package build on it.
 */
public class AlertDialog_Message extends Dialog {
	protected ImageView ivIcon;
	protected TextView tvTitle, tvMessage;
	protected EditText etOne, etTwo;
	protected Button btnNegative, btnMiddle, btnPositive;

	public AlertDialog_Message(Context context) {
		this(context, true);
	}

	/** For the dialogs that their callers show themselves. */
	protected AlertDialog_Message(Context context, boolean showNow) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_common);
		ivIcon = (ImageView) findViewById(R.id.dialog_icon);
		tvTitle = (TextView) findViewById(R.id.dialog_title);
		tvMessage = (TextView) findViewById(R.id.dialog_message);
		etOne = (EditText) findViewById(R.id.dialog_edit_one);
		etTwo = (EditText) findViewById(R.id.dialog_edit_two);
		btnNegative = (Button) findViewById(R.id.dialog_negative);
		btnMiddle = (Button) findViewById(R.id.dialog_middle);
		btnPositive = (Button) findViewById(R.id.dialog_positive);
		if (showNow)
			show();
	}

	@Override
	public void setTitle(CharSequence title) {
		tvTitle.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		tvTitle.setText(titleId);
	}

	public void setMessage(String message) {
		tvMessage.setText(message);
		tvMessage.setVisibility(View.VISIBLE);
	}

	public void setMessage(int messageId) {
		setMessage(getContext().getString(messageId));
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		setButton(btnNegative, text, listener);
	}

	public void setNegativeButton(int textId, View.OnClickListener listener) {
		setButton(btnNegative, getContext().getString(textId), listener);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		setButton(btnPositive, text, listener);
	}

	public void setPositiveButton(int textId, View.OnClickListener listener) {
		setButton(btnPositive, getContext().getString(textId), listener);
	}

	/** An empty text keeps the label the dialog already gave the button. */
	protected void setButton(Button button, String text, View.OnClickListener listener) {
		if (text != null && text.length() > 0)
			button.setText(text);
		button.setOnClickListener(listener);
		button.setVisibility(View.VISIBLE);
	}
}
