package com.renletor.kidproject;

import android.content.Context;
import android.widget.Toast;

/** Shows one toast at a time: a new text replaces the one still showing. */
public class ToastUtil {
	private static Toast toast;

	public static void show(Context context, String text) {
		cancelToast();
		toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void cancelToast() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}
}
