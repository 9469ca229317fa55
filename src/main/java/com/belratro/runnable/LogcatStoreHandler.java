/*
 * Captures warning and error logcat output on a background thread and keeps only the lines that
 * contain this process id. run() blocks while it reads the logcat stream and appends the collected
 * lines to a text file on external storage once the stream ends. The static destoryProcess kills
 * the shared logcat process, which ends the read loop so the text gets written. Only one process
 * reference is kept, so starting another thread replaces the earlier one's.
 */
package com.belratro.runnable;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatStoreHandler extends Thread {
	private String time;
	/**
	 * Static so that destoryProcess can reach it without a reference to the thread.
	 */
	private static Process process;
	
	public LogcatStoreHandler(String time) {
		this.time = time;
	}

	@Override
	public void run() {
		super.run();
		try {
			int pid = android.os.Process.myPid();
			// No shell: the lines of this process, "(" + pid + ")", are picked out below.
			String[] cmds = { "logcat", "*:e", "*:w" };

			process = Runtime.getRuntime().exec(cmds);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			StringBuilder log = new StringBuilder();
			String line;
			Log.d("LOGSTORE", "-----------------------------------------------------------"
					+ log.toString());
			
			// Reads until end of stream, which comes when the logcat process ends, for example
			// after destoryProcess; all matching lines stay in memory until then.
			while ((line = bufferedReader.readLine()) != null) {
				if (line.contains("(" + pid + ")"))
					log.append(line).append('\n');
			}
			bufferedReader.close();

			Log.d("LOGSTORE", "-----------------------------------------------------------LOG APPEND");
			
			// Written once, only after the read loop has ended.
			writeLogFile("LogError", log.toString().getBytes());

		} catch (IOException e) {
			Log.d("LOGSTORE", "-----------------------------------------------------------Error");
		}
		Log.e("LOGSTORE", time + "-------------------start");
	}

	public static void destoryProcess() {
		if (null != process) {
			process.destroy();
			process = null;
		}
	}
	
	private void writeLogFile(String fileId, byte[] data) {
		int length = 0;
		FileOutputStream fos = null;
		try {
			File file = new File(Environment.getExternalStorageDirectory()+"/AudioTest/log/LogTxt.txt");
			// 如果父目录不存在，则创建父目录
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			// 如果文件不存在，则新建文件
			if (!file.exists()) {
				file.createNewFile();
			}
			// Opens in append mode, so each run adds to the existing log instead of replacing it.
			fos = new FileOutputStream(file,true);
			length = data.length;
			fos.write(data, 0, length);
			fos.flush();
			Log.e("", "filecreated " + length);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

	}
}
