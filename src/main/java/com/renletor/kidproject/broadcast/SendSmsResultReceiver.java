package com.renletor.kidproject.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the sent ("action_msm_send") and delivered ("action_msm_delivered") results of an SMS
 * to the watch, and reports them with the bundle the sender put in.
 */
public class SendSmsResultReceiver extends BroadcastReceiver {
	private OnSendSmsResult mOnSendSmsResult;

	public void setOnSendSmsResultListener(OnSendSmsResult onSendSmsResult) {
		mOnSendSmsResult = onSendSmsResult;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mOnSendSmsResult != null) {
			mOnSendSmsResult.sendSmsResult(getResultCode() == Activity.RESULT_OK,
					intent.getAction(), intent.getExtras());
		}
	}

	public interface OnSendSmsResult {
		void sendSmsResult(boolean sendSuccess, String action, Bundle bundle);
	}
}
