/*
 * Runs one GET on a background thread with params[0] as the URL. The body is read into memory in 4
 * KB chunks and decoded as UTF-8. Any status other than 200, or any IOException, including an
 * 8-second connect or read timeout, gives null.
 */
package com.solvefen.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the URL given (GET) and hands its body to onPostExecute; null when there is no 200 answer. */
public class MyAsyncTask extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);
			// getResponseCode sends the request, so a non-200 answer returns before any body is
			// read.
			if (conn.getResponseCode() != 200)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
