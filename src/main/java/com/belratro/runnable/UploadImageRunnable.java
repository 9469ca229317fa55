/*
 * Encodes a bitmap and uploads it as the current device's image file. On HTTP 200 it saves the
 * receipt "r" from the reply and caches the encoded bytes for the device. The optional Handler
 * receives what 3 with the receipt in obj on success, or 4 on failure.
 */
package com.belratro.runnable;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.custom.util.ConstantParams;
import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.HttpUtils;
import com.example.push.DemoApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadImageRunnable implements Runnable {

	private Bitmap bitmap;

	private Context context;

	private Handler handler;

	public UploadImageRunnable(Context context, Bitmap bitmap,
			Handler handler) {
		this.bitmap = bitmap;
		this.context = context;
		this.handler = handler;
	}

	@Override
	public void run() {
		/* 下面是开始处理图片的代码了，所以可以另启线程处理 */
		byte[] bmpBuffer = EventHandlingPoolUtils.newInstance().encodeImage(
				bitmap, 100);
		Log.e("bmpBuffer ", bmpBuffer.length + "");

		// The name is the image prefix plus the device id, so every upload for one device uses the
		// same file name.
		String fileName = ConstantParams.imagePrefix+DemoApplication.getInstance().deviceId;
		String[] result = HttpUtils.newInstance(context).uploadFile(
				DemoApplication.getInstance().deviceId, fileName,
				"1", bmpBuffer);
		Message message = new Message();

		// result[0] holds the status as text. Integer.valueOf throws if it is not numeric.
		if (result != null && result[0] != null
				&& Integer.valueOf(result[0]) == 200) {
			String r = null;
			try {
				JSONObject jsonObject = new JSONObject(result[1]);
				r = jsonObject.getString("r");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// A missing or unparsable "r" skips saving the receipt, but the image is still cached
			// and 3 is sent with a null obj.
			if (r != null) {
				FilePreferenceStoreUtil.getInstance(context).storeReceipt(
						DemoApplication.getInstance().deviceId, r);
			}
			EventHandlingPoolUtils.newInstance().cacheImage(
					DemoApplication.getInstance().deviceId, bmpBuffer);

			message.what = 3;
			message.obj = r;
			if (handler != null)
				handler.sendMessage(message);

		} else {
			
			message.what = 4;
			if (handler != null)
				handler.sendMessage(message);
		}
	}

}
