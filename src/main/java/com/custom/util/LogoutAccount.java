package com.custom.util;

import android.app.Activity;
import android.content.Intent;

import com.example.push.DemoApplication;
import com.fenleto.SMS_RandLActivity;

/** Signs the account out and goes back to the number check. */
public class LogoutAccount {

	public static void logoutAccount(Activity activity) {
		FilePreferenceStoreUtil.getInstance(activity).clearAccount();
		DemoApplication.deviceId = "";
		DemoApplication.getInstance().finishActivities();
		activity.startActivity(new Intent(activity, SMS_RandLActivity.class));
		activity.finish();
	}
}
