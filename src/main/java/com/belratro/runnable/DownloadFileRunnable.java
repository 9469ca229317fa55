/*
 * Downloads one file of a device on a background thread, writes its bytes to prifixPath + fn and
 * reports to the handler. setParams and setPrifixPath must be called before run, because run uses
 * their fields without checks.
 */
package com.belratro.runnable;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.custom.util.HttpUtils;
import com.zendatro.API.CSSResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads a file of a device (by name, receipt and type) into the prefix folder. The handler
 * gets what 60 with arg1 1 when the file was saved, else 0.
 */
public class DownloadFileRunnable implements Runnable {

	private Context context;

	private Handler handler;

	private String pid, fn, receipt, type;

	private String prifixPath;

	public DownloadFileRunnable(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void setParams(String pid, String fn, String receipt, String type) {
		this.pid = pid;
		this.fn = fn;
		this.receipt = receipt;
		this.type = type;
	}

	public void setPrifixPath(String prifixPath) {
		this.prifixPath = prifixPath;
	}

	@Override
	public void run() {
		int success = 0;
		CSSResult<Integer, byte[]> result = HttpUtils.newInstance(context)
				.downloadFile(pid, fn, receipt, type);
		if (result.getStatus() == 200 && result.getResp() != null) {
			// The result of mkdirs is ignored; if the folders cannot be made, the stream below
			// throws an IOException and success stays 0.
			new File(prifixPath).mkdirs();
			// The path is plain concatenation, so prifixPath must end with a separator, for
			// example "/x/record/" + "a.amr".
			try (FileOutputStream out = new FileOutputStream(prifixPath + fn)) {
				out.write(result.getResp());
				// Set only after the write has returned, so a partial write still reports 0.
				success = 1;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Message message = new Message();
		message.what = 60;
		message.arg1 = success;
		handler.sendMessage(message);
	}
}
