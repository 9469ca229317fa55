/*
 * Runs four account requests against a remote server in the background: checking whether a user is
 * registered, registering with a code, asking for a lost password, and setting a new password.
 * Callers first call newInstance, which stores the application context in a static field that
 * every task reads. Each public method starts an AsyncTask. The task POSTs a body built by
 * RegisterInteface to one of three base URLs, picked from the host number kept in
 * FilePreferenceStoreUtil. It reads the reply, takes the "state" field from the JSON, and sends a
 * "response l state" string to the caller's Handler. Only the registration check retries on other
 * hosts, and it records the host that answered.
 */
package com.fenleto;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.custom.util.FilePreferenceStoreUtil;
import com.example.push.DemoApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class APP2SVSrgister{
	private APP2SVSrgister(){}
	/**
	 * Shared by all tasks and only set in newInstance, so a task started before newInstance has no
	 * context to read preferences from.
	 */
	private static Context context;
	/**
	 * Created eagerly; newInstance always returns this same object and only replaces the stored
	 * context.
	 */
	private static APP2SVSrgister srgister = new APP2SVSrgister();
	
	public static APP2SVSrgister newInstance(Context context){
		// Keeping the application context keeps the static field from holding on to the caller's
		// own Context.
		APP2SVSrgister.context = context.getApplicationContext();
		return srgister;
	}
	/**
	 * 判断当前最优可访问网站的URL
	 */
	private URL getBestHost(String path){
		URL url  = null;
		FilePreferenceStoreUtil filePreferenceStoreUtil=FilePreferenceStoreUtil.getInstance(context);
		// A stored number of 1, 2 or 3 picks uri1, uri2 or uri3 as the prefix for path; any other
		// value leaves url null.
		int hostNumber=filePreferenceStoreUtil.getHostNumber();
		try {
			if(hostNumber==1){
				url = new URL(STR.uri1+path);
			}else if(hostNumber==2){
				url = new URL(STR.uri2+path);
			}else if(hostNumber==3){
				url = new URL(STR.uri3+path);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}
	/**
	 * Returns the running task so the caller can stop it later through finishTask.
	 */
	public IsRegisterTask isRegister(String user,Handler handler){
		IsRegisterTask task = new IsRegisterTask(user,handler);
		// The base URL is rebuilt inside doInBackground from the stored host number, so this
		// argument does not decide where the request goes.
		task.execute(STR.uri1+STR.SMS_VALID_ACC_NEW);
		return task;
	}
	public void finishTask(IsRegisterTask task){
		task.cancel(true);
	}
	class IsRegisterTask extends AsyncTask<String, Void, String>{
		private String user;
		private Handler handler;
		/**
		 * Counts failed attempts in this task; the loop gives up once it reaches STR.SWITCH_COUNT.
		 */
		private int switchHost = 0;
		public IsRegisterTask(String user,Handler handler) {
			this.user=user;
			this.handler=handler;
		}
		@Override
		protected String doInBackground(String... arg0) {
			URL url = null;
			HttpURLConnection conn = null;
			OutputStream out = null;
			InputStream in = null;
			String json = null;
			int response = -1;
			int state = -1;
			FilePreferenceStoreUtil filePreferenceStoreUtil=FilePreferenceStoreUtil.getInstance(context);
			int hostNumber=filePreferenceStoreUtil.getHostNumber();
			// Each pass tries one host. A pass that ends without a 200 moves to the next host, so
			// the stored host is tried first.
			while(switchHost<STR.SWITCH_COUNT){
				try {
					if(hostNumber==1){
						url = new URL(STR.uri1+STR.SMS_VALID_ACC_NEW);
					}else if(hostNumber==2){
						url = new URL(STR.uri2+STR.SMS_VALID_ACC_NEW);
					}else if(hostNumber==3){
						url = new URL(STR.uri3+STR.SMS_VALID_ACC_NEW);
					}
					
					Log.e(hostNumber+"", url+"");
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(8000);
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.connect();
					out = conn.getOutputStream();
					// The check sends the user value in two fields together with "*" as the
					// remaining argument.
					out.write(RegisterInteface.charToByteArray(
							RegisterInteface.checkRegister(DemoApplication.getInstance().appKey,DemoApplication.getInstance().appSecret,user,user,"*")
							.toCharArray()));
					out.close();
					in = conn.getInputStream();
					// Read only after getInputStream returns. If the connection or the read
					// throws, response keeps its previous value (-1 on the first pass).
					response = conn.getResponseCode();
					StringBuffer result = new StringBuffer();
					byte[] b = new byte[4096];
					int n;
					while((n=in.read(b))!=-1){
						result.append(new String(b, 0, n));
					}
					json = new String(result);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					try {
						if(out!=null){
							out.close();
						}
						if(in!=null){
							in.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Only an HTTP 200 ends the loop early and saves this host as the working one. Any
				// other outcome counts as a failure, even if some bytes were read.
				if(200==response){
					//将可以使用的主机保存起来
					filePreferenceStoreUtil.setWhichHost(hostNumber);
					//解析返回的json
					if(json!=null){
						try {
							JSONObject jo = new JSONObject(json);
							// optString gives "" when "state" is absent, and parseInt("") throws
							// NumberFormatException; the catch then leaves state at -1.
							state = Integer.parseInt(jo.optString("state"));
						} catch (JSONException | NumberFormatException e) {
							e.printStackTrace();
						}
					}
					break;
				}
				//请求失败，换下一台主机重试
				switchHost++;
				// Rotation is 1 to 2 to 3 to 1. For example, a stored 2 with three allowed
				// attempts tries hosts 2, 3 and 1 once each.
				if(hostNumber==1){
					hostNumber=2;
				}else if(hostNumber==2){
					hostNumber=3;
				}else if(hostNumber==3){
					hostNumber=1;
				}
			}
			Log.e("response:"+response, "state:"+state);
			switchHost = 0;
			// A 200 reply with state 1 produces "200l1". If every attempt throws before a response
			// code is read, the result is "-1l-1".
			String result = response+"l"+state;
			Message msg = new Message();
			msg.what = 0;
			msg.obj = result;
			// Sent straight from the worker thread with what 0, because this task returns null and
			// defines no onPostExecute.
			handler.sendMessage(msg);
			return null;
		}
	}
	public void finishRegister2SVSTask(Register2SVSTask task){
		// Checks isCancelled so a task that was already cancelled is not cancelled again.
		if(!task.isCancelled()){
			task.cancel(true);
		}
	}
	/**
	 * Same pattern as isRegister, but no base URL is passed to execute; the task finds its host
	 * through getBestHost.
	 */
	public Register2SVSTask register(String user,String psw,String numCode,Handler handler){
		Register2SVSTask task = new Register2SVSTask(user,psw,numCode,handler);
		task.execute();
		return task;
	}
	class Register2SVSTask extends AsyncTask<String, Void, String>{
		private String user;
		private String psw;
		private String numCode;
		private Handler handler;
		public Register2SVSTask(String user,String psw,String numCode,Handler handler){
			this.user=user;
			this.psw=psw;
			this.numCode=numCode;
			this.handler=handler;
		}
		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection conn = null;
			OutputStream out = null;
			InputStream in =null;
			URL url = null;
			String json = null;
			int response = 0;
			int state = -1;
			try {
				// Uses the stored host only and makes one attempt, with no switching to other
				// hosts on failure.
				url = getBestHost(STR.ACTIVE_SMS);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(8000);
				conn.setReadTimeout(8000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				out = conn.getOutputStream();
				// The registration body carries the user, the password and the numeric code, after
				// the app key and secret.
				out.write(RegisterInteface.charToByteArray(RegisterInteface.register(DemoApplication.getInstance().appKey,DemoApplication.getInstance().appSecret,user,psw,numCode)
						.toCharArray()));
				out.close();
				in = conn.getInputStream();
				response = conn.getResponseCode();
				Log.e("response", "response:"+response);
				StringBuffer result = new StringBuffer();
				byte[] b = new byte[4096];
				int i;
				while((i=in.read(b))!=-1){
					result.append(new String(b, 0, i));
				}
				json = new String(result);
				Log.e("j", "json:"+json);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The JSON is parsed only for a 200 reply. A failed request therefore gives "0l-1",
			// since response starts at 0 here.
			if(200==response){
				if(json!=null){
					try {
						JSONObject jo = new JSONObject(json);
						state = Integer.parseInt(jo.optString("state"));
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			return response+"l"+state;
		}
		@Override
		protected void onPostExecute(String result) {
			Message msg = new Message();
			// onPostExecute runs on the thread that owns the Handler's looper setup; the what code
			// 10 marks a registration result.
			msg.what = 10;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}
	/**
	 * Starts the lost-password request for user and returns the task.
	 */
	public ReLoseTask reLosePsw(String user,Handler handler){
		Log.e("user:"+user, "pwd_lost_2");
		ReLoseTask task = new ReLoseTask(user,handler);
		task.execute();
		return task;
	}
	class ReLoseTask extends AsyncTask<String, Void, String>{
		private String user;
		private Handler handler;
		public ReLoseTask(String user,Handler handler) {
			this.user=user;
			this.handler=handler;
		}
		@Override
		protected String doInBackground(String... arg0) {
			HttpURLConnection conn = null;
			OutputStream out = null;
			InputStream in =null;
			URL url = null;
			String json = null;
			int response = 0;
			try {
				url = getBestHost(STR.SMS_PWD_LOSE);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(8000);
				conn.setReadTimeout(8000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				out = conn.getOutputStream();
				// Here the body is turned into bytes with String.getBytes (the platform default
				// charset) instead of RegisterInteface.charToByteArray.
				out.write(RegisterInteface.requestNewPsw(DemoApplication.getInstance().appKey,DemoApplication.getInstance().appSecret, user).getBytes());
				out.close();
				in = conn.getInputStream();
				response = conn.getResponseCode();
				Log.e("response", "response:"+response);
				StringBuffer result = new StringBuffer();
				byte[] b = new byte[4096];
				int i;
				while((i=in.read(b))!=-1){
					result.append(new String(b, 0, i));
				}
				json = new String(result);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Stays -1 unless a 200 reply holds a numeric "state".
			int state =-1;
			if(200==response){
				if(json!=null){
					try {
						JSONObject jo = new JSONObject(json);
						String st =jo.optString("state");
						state=Integer.parseInt(st);
						Log.e("st", "1:"+st);
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			// Same "response l state" format as the other tasks, for example "200l0".
			return response+"l"+state;
		}
		@Override
		protected void onPostExecute(String result) {
			Message msg = new Message();
			// The what code 20 tells the Handler this is the lost-password result.
			msg.what = 20;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}
	/**
	 * Sends the user, the new password and the code from num to the new-password path on the
	 * stored host.
	 */
	public ReSetTask reSetPsw(String user,String pw,String num,Handler handler){
		ReSetTask task = new ReSetTask(user,pw,num,handler);
		task.execute();
		return task;
	}
	class ReSetTask extends AsyncTask<String, Void, String>{
		private String user;
		private String psw;
		private String num;
		private Handler handler;
		public ReSetTask(String user,String pw,String num,Handler handler) {
			this.user=user;
			this.psw=pw;
			this.num=num;
			this.handler=handler;
		}
		@Override
		protected String doInBackground(String... arg0) {
			HttpURLConnection conn = null;
			OutputStream out = null;
			InputStream in =null;
			URL url = null;
			String json = null;
			int response = 0;
			try {
				url = getBestHost(STR.SMS_PWD_NEW);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(8000);
				conn.setReadTimeout(8000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				out = conn.getOutputStream();
				// Body order is app key, app secret, user, new password, then the code.
				out.write(RegisterInteface.setNewPsw(DemoApplication.getInstance().appKey,DemoApplication.getInstance().appSecret, user, psw, num).getBytes());
				out.close();
				in = conn.getInputStream();
				response = conn.getResponseCode();
				Log.e("response", "response:"+response);
				StringBuffer result = new StringBuffer();
				byte[] b = new byte[4096];
				int i;
				while((i=in.read(b))!=-1){
					result.append(new String(b, 0, i));
				}
				json = new String(result);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			int state = -1;
			if(200==response){
				if(json!=null){
					try {
						Log.e("json\t", "j:"+json);
						JSONObject jo = new JSONObject(json);
						// A non-numeric or missing "state" leaves state at -1, while response
						// still shows the 200.
						state = Integer.parseInt(jo.optString("state"));
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			return response+"l"+state;
		}
		@Override
		protected void onPostExecute(String result) {
			Message msg = new Message();
			// The what code 11 marks a password-reset result for the Handler.
			msg.what = 11;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}
}
