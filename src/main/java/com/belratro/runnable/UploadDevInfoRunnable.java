/*
 * Uploads one device's packed file to the server. On HTTP 200 it inserts or updates the device's
 * local row and then sends the optional Handler 1; any other status sends 2. Before the upload,
 * run() looks up device_table by device id and sets insert from whether a row exists, which
 * replaces the flag given to the constructor.
 */
package com.belratro.runnable;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belratro.db.Device;
import com.belratro.db.SQLiteDBHelper;
import com.custom.util.HttpUtils;
import com.zendatro.API.CSSResult;

import java.io.UnsupportedEncodingException;

public class UploadDevInfoRunnable implements Runnable {

	private Context context;
	
	private boolean insert;
	
	private Device device;
	
	private Handler handler;

	public UploadDevInfoRunnable(Context context, Device device, boolean insert, Handler handler) {
		this.context = context;
		this.device = device;
		this.insert = insert;
		this.handler = handler;
	}

	@Override
	public void run() {
		
		getDataAccordingToDeviceid();
		try {
			// The device id fills all three id arguments, and the last argument is 1.
			CSSResult<Integer, Boolean> result = HttpUtils.newInstance(context).syncToServer(device.getDevice_id(),device.getDevice_id(),
					device.getDevice_id(),device.packDeviceFile().getBytes("UTF-8"),1);
							
			Message message = new Message();
			// Sent when the server accepts. The update matches the row by device.getDevice_id(),
			// the id whose row was looked up.
			Log.e("UploadDevInfoRunnable", insert +"*******************" + result.getStatus()+ " "+device.packDeviceFile());
			if (result.getStatus() == 200) {
				if (insert)
					device.insert();
				else
					device.update("devID=?", new String[] { device.getDevice_id() });
				
				message.what = 1;
				if (handler != null)
					handler.sendMessage(message);

			} else {
				message.what = 2;
				if (handler != null)
					handler.sendMessage(message);
			}
		} catch (UnsupportedEncodingException e1) {
			// An encoding failure ends run() with no message to the handler.
			e1.printStackTrace();
		}
	}

	/**
	 * Sets insert to false when any row has this devID and to true otherwise; the cursor is closed
	 * before it is returned, and run() does not use it.
	 */
	private Cursor getDataAccordingToDeviceid() {
		Cursor cur = SQLiteDBHelper.getInstance(context).rawQuery( "select * from device_table where devID = ?" , new String[] { device.getDevice_id() });
		if (cur.getCount() > 0) {
			insert = false;
		} else{
			insert = true;
		}
		Log.e(cur.getCount()+"", " 312321");
		cur.close();
		return cur;
	}

}
