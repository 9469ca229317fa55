/*
 * Uploads one user account's packed file for the current device. On HTTP 200 it inserts or updates
 * the local account row and then sends the optional Handler 3; any other status sends 4. The last
 * syncToServer argument is 0 here and 1 in UploadDevInfoRunnable.
 */
package com.belratro.runnable;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belratro.db.UserAccount;
import com.custom.util.HttpUtils;
import com.example.push.DemoApplication;
import com.zendatro.API.CSSResult;
import com.zendatro.oauth.MiscUtil;

import java.io.UnsupportedEncodingException;

public class UploadAccInfoRunnable implements Runnable {

	private Context context;
	private Handler handler;
	private UserAccount account;
	private boolean insert;
	
	public UploadAccInfoRunnable(Context context, UserAccount account, boolean insert, Handler handler) {
		this.context = context;
		this.account = account;
		this.insert = insert;
		this.handler = handler;
	}

	@Override
	public void run() {
		
		Message message = new Message();
		try {
			// The packed account text is sent as UTF-8 bytes; an encoding exception ends run()
			// without any message to the handler.
			CSSResult<Integer, Boolean> result = HttpUtils.newInstance(context).syncToServer(DemoApplication.getInstance().deviceId, MiscUtil.getNumber(account.getAccountname()),
					account.getAccountname(), account.packAccountFile().getBytes("UTF-8"), 0);
			Log.e("syncToServer2 ", "*******************"+String.valueOf(result.getStatus()));
			if(result.getStatus() == 200){
				Log.e(result.getStatus()+"", result.getResp()+"");
				// The local row changes only after the server accepts it; the update matches the
				// row whose accID equals the account name.
				if(insert)
					account.insert();
				else
					account.update("accID=?", new String[]{ account.getAccountname() });
				
				message.what = 3;
				if (handler != null) 
					handler.sendMessage(message);
			}else{
				message.what = 4;
				if (handler != null) 
					handler.sendMessage(message);
				
			}
		}catch (UnsupportedEncodingException e1) {e1.printStackTrace();}
	}

}
