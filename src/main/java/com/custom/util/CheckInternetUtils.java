package com.custom.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.example.customerAlertDialog.AlertDialog_Message;
import com.renletor.kidproject.R;

/** Tells whether the phone has a connected network, and shows the "no network" dialog. */
public class CheckInternetUtils {
	private Context context;

	public static CheckInternetUtils newIntance() {
		return new CheckInternetUtils();
	}

	public boolean cheack(Context context) {
		this.context = context;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Shows the dialog on the context last given to cheack; the caller adds the buttons. */
	public AlertDialog_Message showDialog() {
		AlertDialog_Message dialog = new AlertDialog_Message(context);
		dialog.setTitle(R.string.hint);
		dialog.setMessage(R.string.dialog_no_network);
		return dialog;
	}
}
