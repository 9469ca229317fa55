package com.belratro.runnable;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belratro.db.Device;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.HttpUtils;
import com.example.push.DemoApplication;
import com.zendatro.API.CSSResult;

import java.io.UnsupportedEncodingException;

/**
 * Fetches what is known of one device: the stored row when dataLocal is set and there is one,
 * else the server's device file, which is then stored. The handler gets what 5 with the Device
 * (a bare one of the id when nothing is known) and the data boolean "dataLocal".
 */
public class DownloadDevRunnable implements Runnable {

	private Context context;

	private Handler handler;

	private String pid;

	private boolean dataLocal;

	public DownloadDevRunnable(Context context, Handler handler, String pid) {
		this.context = context;
		this.handler = handler;
		this.pid = pid;
	}

	public void setDataLocal(boolean dataLocal) {
		this.dataLocal = dataLocal;
	}

	@Override
	public void run() {
		Device device = null;
		if (dataLocal) {
			device = Device.query(context, pid);
		}
		if (device == null) {
			CSSResult<Integer, byte[]> result = HttpUtils.newInstance(context)
					.syncFromServer(pid, 1);
			if (result.getStatus() == 200 && result.getResp() != null) {
				try {
					device = Device.unpackDeviceFile(context, pid,
							new String(result.getResp(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (device != null) {
					// 保存到本地
					if (Device.query(context, pid) == null) {
						device.insert();
					} else {
						device.update("devID=?", new String[] { pid });
					}
					FilePreferenceStoreUtil.getInstance(context).storeReceipt(pid,
							device.getReceipt());
					DemoApplication.getInstance().infoDownloadFlag.put(pid, true);
				}
			}
		}
		if (device == null) {
			device = new Device.Builder(context, pid).build();
		}

		Message message = new Message();
		message.what = 5;
		message.obj = device;
		Bundle data = new Bundle();
		data.putBoolean("dataLocal", dataLocal);
		message.setData(data);
		handler.sendMessage(message);
	}
}
