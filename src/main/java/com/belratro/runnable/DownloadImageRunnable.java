package com.belratro.runnable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.custom.util.ConstantParams;
import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.HttpUtils;
import com.example.push.DemoApplication;
import com.zendatro.API.CSSResult;

import java.io.File;

/**
 * Gets a device's head image: the cached file when localData is set and there is one, else the
 * server's file (named imagePrefix + id) when its receipt is known, which is then cached. The
 * handler gets what 6 with the parcelable "image" (the Bitmap, or null).
 */
public class DownloadImageRunnable implements Runnable {

	private Context context;

	private Handler handler;

	private String pid;

	private String receipt;

	private boolean localData;

	public DownloadImageRunnable(Context context, Handler handler, String pid) {
		this.context = context;
		this.handler = handler;
		this.pid = pid;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

	public void setLocalData(boolean localData) {
		this.localData = localData;
	}

	@Override
	public void run() {
		Bitmap bitmap = null;
		File file = new File(ConstantParams.imagePath + pid);
		if (localData && file.exists()) {
			bitmap = BitmapFactory.decodeFile(file.getPath());
		} else if (receipt != null) {
			CSSResult<Integer, byte[]> result = HttpUtils.newInstance(context)
					.downloadFile(pid, ConstantParams.imagePrefix + pid, receipt, "1");
			byte[] data = result.getResp();
			if (result.getStatus() == 200 && data != null && data.length > 0) {
				EventHandlingPoolUtils.newInstance().cacheImage(pid, data);
				DemoApplication.getInstance().headImgDownloadFlag.put(pid, true);
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		}

		Message message = new Message();
		message.what = 6;
		Bundle bundle = new Bundle();
		bundle.putParcelable("image", bitmap);
		message.setData(bundle);
		handler.sendMessage(message);
	}
}
