/*
 * Checks a server for a newer app version and, on request, downloads the new package with a
 * progress notification. autoUpgrade stores the contexts and the target file path in static fields
 * and starts an UpgradeTask, whose result is a JSON reply compared against the installed version.
 * A newer version sends message 0 to the caller's handler or opens a dialog whose button tries the
 * store page and falls back to DownloadTask; paths where no download follows send message 1
 * instead. DownloadTask drives showNotify, updateNotify and finishNotify, which share the static
 * RemoteViews and Notification, so showNotify must run first.
 */
package com.solvefen.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.custom.util.AppInfos;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.secondbracelet.activity.WelcomeActivity;
import com.renletor.kidproject.R;
import com.renletor.kidproject.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpgradeManager {

	/** 记录创建时的上下文用于界面现实操作主要解决在异步操作时的刷新 */
	private static WeakReference<Context> ctxtRef;
	/**
	 * Cleared by cancelUpdate; every notify call checks get() for null, so a cleared reference
	 * silently stops all notification updates.
	 */
	private static WeakReference<NotificationManager> mNotifiMgr;
	/** 安装包放在应用自己的目录里，别的应用不能替换 */
	private static String APK_PATH;

	/** 当前应用的版本 */
	private static String ver;
	/** 通知栏构建信息 */
	private static RemoteViews views;
	private static Notification notification;
	private static final int ID_NOTIFY = 1234;
	/**
	 * Guards against a second check while one runs; reset when UpgradeTask finishes or
	 * cancelUpdate runs.
	 */
	private static boolean excuting = false;
	private static UpgradeTask upgradeTask;
	 static Context mContext;
	/** 默认是以通知栏的形式显示出来的 */
	public static void autoUpgrade(Activity context, String upgradeUrl,
			Handler handler) {
		mContext = context;
		// The same path is written by DownloadTask and handed to the installer by finishNotify.
		APK_PATH = context.getExternalFilesDir(null) + "/bangbangbear.apk";

		ctxtRef = new WeakReference<Context>(context.getBaseContext());// 上下文弱引用保留以便重启升级时

		mNotifiMgr = new WeakReference<NotificationManager>(
				(NotificationManager) ctxtRef.get().getSystemService(
						Context.NOTIFICATION_SERVICE));

		// A call while a check runs still replaces the context fields above but starts no second
		// task.
		if (!excuting) {
			excuting = true;
			// Index 2 of the app info array is taken as the installed version string fed to
			// compareVersion.
			ver = (String) new AppInfos(context, null).getAppInfo()[2];
			upgradeTask = new UpgradeTask(handler);
			upgradeTask.execute(upgradeUrl);
		}
	}

	public static void cancelUpdate() {
		if (upgradeTask == null)
			return;
		mNotifiMgr.clear(); // 不再更新通知栏
		upgradeTask.cancel(true);
		upgradeTask = null;
		excuting = false;
	}

	/**
	 * 显示
	 */
	private static void showNotify() {

		// 此intent里的内容可改为自定义内容
		Intent intent = new Intent();
		if (ctxtRef.get() != null) {
			// The content intent is empty at first; finishNotify later swaps in one that opens the
			// downloaded package.
			PendingIntent contentIntent = PendingIntent.getActivity(ctxtRef.get(), 0,
					intent, 0);
			if (ctxtRef.get() != null) {
				views = new RemoteViews(ctxtRef.get().getPackageName(),
						R.layout.custom_notification);
				if (ctxtRef.get() != null) {
					notification = new NotificationCompat.Builder(ctxtRef.get())
							.setContent(views).setSmallIcon(R.drawable.ic_launcher)
							.setTicker("升级").setWhen(System.currentTimeMillis())// 通知产生的时间，会在通知消息里展示
							.setContentIntent(contentIntent).build();

					if (mNotifiMgr.get() != null) {
						mNotifiMgr.get().notify(ID_NOTIFY, notification);
					}
				}
			}
		}
	}

	private static void updateNotify(int max, int progress) {

		views.setProgressBar(R.id.progressBar1, max, progress, false);
		Log.e("下载进度", "下载文件长度" + progress);
		Log.e("下载进度", "总长度" + max);
		// Percent text from byte counts, e.g. max 2000000 and progress 500000 give
		// 500000*100/2000000 = 25%.
		views.setTextViewText(R.id.textView1, progress * 100 / max + "%");
		if (mNotifiMgr.get() != null) {
			mNotifiMgr.get().notify(ID_NOTIFY, notification);
		}
	}

	/**
	 * 下载完成通知
	 */
	private static void finishNotify() {

		views.setViewVisibility(R.id.progressBar1, View.INVISIBLE);
		views.setTextViewText(R.id.textView1, "下载完成,点击升级");
		Intent intent = new Intent(Intent.ACTION_VIEW);

		File file = new File(APK_PATH);
		// The package-archive MIME type makes tapping the notification open the system installer
		// for the downloaded file.
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		if (ctxtRef.get() != null) {
			PendingIntent contentIntent = PendingIntent.getActivity(ctxtRef.get(), 0,
					intent, 0);
			notification.contentIntent = contentIntent;
			if (mNotifiMgr.get() != null) {
				mNotifiMgr.get().notify(ID_NOTIFY, notification);
			}
		}
	}

	/** 按点分的各段比较版本号，数字段按数值比较（1.10 比 1.9 新） */
	private static int compareVersion(String a, String b) {
		// Segments are compared pairwise with a missing segment counting as "0", so "1.2" equals
		// "1.2.0".
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			// Numbers are limited to nine digits so parseInt cannot overflow and the difference
			// fits in an int; any other segment, such as "2b", falls back to String.compareTo.
			int d = p.matches("\\d{1,9}") && q.matches("\\d{1,9}")
					? Integer.parseInt(p) - Integer.parseInt(q) : p.compareTo(q);
			if (d != 0)
				return d;
		}
		return 0;
	}

	/** 接口任务 */
	static class UpgradeTask extends MyAsyncTask {
		Handler handler;

		UpgradeTask(Handler handler) {
			this.handler = handler;
		}

		@Override
		protected void onPostExecute(String result) {
			excuting = false;
			// A null or empty result means the check failed: the handler gets 1, or without a
			// handler a toast is shown.
			if (result == null || "".equals(result)) {
				if (handler != null) {
					handler.sendEmptyMessage(1);
				} else if (ctxtRef.get() != null){
					ToastUtil.show(ctxtRef.get(),
							"网络状态不佳，未能检查到更新信息！");
				}
			} else {
				Log.e("result", result + "");
				ToastUtil.cancelToast();
				try {
					JSONObject jsonObj = new JSONObject(result);
					String newVersion = jsonObj.getString("newversion");
					final int filelen = jsonObj.getInt("filelen");
					String feature = jsonObj.getString("feature");
					final String apkurl = jsonObj.getString("apkurl");
					// optInt gives 0 when type is absent, and only type 0 adds the cancel button;
					// other types leave the dialog without one.
					int type = jsonObj.optInt("type");
					Log.e("apkurl", apkurl + "");
					Log.e("feature", feature + "");
					if (compareVersion(ver, newVersion) < 0) {
						if (handler != null) {
							handler.sendEmptyMessage(0);
							// With a handler present, the dialog is shown only while
							// WelcomeActivity.isWelcomAtyFinished is false; otherwise message 0 is
							// the only response.
							if (WelcomeActivity.isWelcomAtyFinished) {
								return;
							}
						}

						if (ctxtRef.get() != null) {
							// 如果发现更新.需要弹出一个问询的对话框告诉他选择 更新还是忽略更新
							final AlertDialog_Message adMsg = new AlertDialog_Message(
									ctxtRef.get());
							adMsg.setCancelable(false); // only its buttons close it
							adMsg.setTitle("新版本");
							adMsg.setMessage(feature);
							adMsg.setPositiveButton("升级", new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									try {
										// The store page is tried first; only when no activity can
										// handle it does the direct download start and the dialog
										// close.
										Intent browserIntent = new Intent(
												Intent.ACTION_VIEW, Uri.parse("market://details?id=com.renletor.kidproject"));
										mContext.startActivity(browserIntent);
									} catch (ActivityNotFoundException e) {
										new DownloadTask(filelen).execute(apkurl);
										adMsg.dismiss();
									}

								}
							});
							if (type == 0)
								adMsg.setNegativeButton("取消",
										new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												// 取消该对话框
												adMsg.dismiss();
												if (handler != null)
													handler.sendEmptyMessage(1);
											}
										});
						}
					} else if (compareVersion(ver, newVersion) == 0) {
						// 他们是相等的
						if (handler != null) {
							handler.sendEmptyMessage(1);
						} else if (ctxtRef.get() != null) {
							final AlertDialog_Message adMsg = new AlertDialog_Message(
									ctxtRef.get());
							adMsg.setTitle("升级提示");
							adMsg.setMessage("您的 " + "邦邦熊"
									+ " 已是最新版本，无需升级！");
							adMsg.setPositiveButton("关闭",
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											adMsg.dismiss();
										}
									});

						}
					} else {
						// Reached when the installed version is newer than the server's.
						if (handler != null) {
							handler.sendEmptyMessage(1);
						} else {
							final AlertDialog_Message adMsg = new AlertDialog_Message(
									ctxtRef.get());
							adMsg.setTitle("提示");
							adMsg.setMessage("您的版本异常超过官方版本");
							adMsg.setPositiveButton("关闭",
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											adMsg.dismiss();
										}
									});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (handler != null) // 回复无法解析：与检查失败一样继续
						handler.sendEmptyMessage(1);
				}
			}
		}
	}

	/** 文件下载任务---异步执行操作 */
	static class DownloadTask extends AsyncTask<String, Integer, String> {
		private int filelen = 0;

		public DownloadTask(int filelen) {
			this.filelen = filelen;
		}

		@Override
		protected void onPreExecute() {
			UpgradeManager.showNotify();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			UpgradeManager.updateNotify(filelen, values[0]);
		}

		@Override
		protected String doInBackground(String... params) {
			// mkdirs creates the parent directory when missing; an existing file is overwritten by
			// FileOutputStream.
			File file = new File(APK_PATH);
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();

			InputStream is = null;
			FileOutputStream fos = null;
			HttpURLConnection conn = null;
			try {
				URL url = new URL(params[0]);
				conn = (HttpURLConnection) url
						.openConnection();
				Log.e("HttpURLConnection  ",
						conn.getResponseCode() + ""
								+ conn.getContentLength());
				// Any status other than 200 skips the download and falls through to return null.
				if (conn.getResponseCode() == 200) {
					is = conn.getInputStream();
					fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len = 0;
					int total = 0;
					int remProg = 0;
					int newProg = 0;// 更新进度
					while (-1 != (len = is.read(buffer))) {
						fos.write(buffer, 0, len);
						total += len;
						// Progress is published each time the percentage passes the next multiple
						// of 7: above 0%, then above 7%, 14% and so on. With filelen 1000000,
						// total 75000 gives 7, which does not pass 7, while 81920 gives 8 and
						// publishes. With an accurate filelen this caps updates at 15 per
						// download.
						remProg = total * 100 / filelen;
						if (remProg > newProg * 7) {
							newProg++;
							publishProgress(total);
						}
					}
					fos.flush();
					return APK_PATH; // 下载完整才算完成
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null)
					conn.disconnect();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) { // 下载失败或服务器未返回200：不提示安装
				if (mNotifiMgr.get() != null)
					mNotifiMgr.get().cancel(ID_NOTIFY);
				if (ctxtRef.get() != null)
					ToastUtil.show(ctxtRef.get(), "下载失败,请稍候再试");
				return;
			}
			// Only a complete download reaches here, so the notification now points its click at
			// the saved file.
			UpgradeManager.finishNotify();
			if (ctxtRef.get() != null)
				ToastUtil.show(ctxtRef.get(),
						"下载完成,请点击通知栏完成升级");
		}

	};

	/**
	 * Private constructor: all use goes through static members.
	 */
	private UpgradeManager() {
	}
}
