package com.custom.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;

/**
 * What a device id tells of its watch, and the SMS and call to the watch. The id's first two
 * characters name the family: "a0" the AnHui telecom watch (commands by SMS, listening by call),
 * "33" the PT33, "c7" the IoT watch whose SIM number the server keeps.
 */
public class PidJudgeUtils {

	public static boolean isAnHuiTel(String pid) {
		return pid != null && pid.startsWith("a0");
	}

	public static boolean isPT33(String pid) {
		return pid != null && pid.startsWith("33");
	}

	/**
	 * What the watch supports: 1 a contact list the parents may add to, 3 the same on an IoT
	 * watch, 2 a contact list that only the watch sets (PT33 and AnHui watches).
	 */
	public static int getSupport(String pid) {
		if (isPT33(pid) || isAnHuiTel(pid))
			return 2;
		return pid != null && pid.startsWith("c7") ? 3 : 1;
	}

	/**
	 * Texts msg to the watch's number. The results come back as the broadcasts
	 * "action_msm_send" and "action_msm_delivered", each carrying the bundle given here. A
	 * missing number throws IllegalArgumentException, as SmsManager does.
	 */
	public static void sendMsmToWatch(Context context, String simCode, String msg, Bundle bundle) {
		if (TextUtils.isEmpty(simCode))
			throw new IllegalArgumentException("Invalid destinationAddress");
		Intent sent = new Intent("action_msm_send").putExtras(bundle);
		Intent delivered = new Intent("action_msm_delivered").putExtras(bundle);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		SmsManager.getDefault().sendTextMessage(simCode, null, msg,
				PendingIntent.getBroadcast(context, 0, sent, flags),
				PendingIntent.getBroadcast(context, 1, delivered, flags));
	}

	public static void callToWatch(Context context, String simCode) {
		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + simCode));
		call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(call);
	}
}
