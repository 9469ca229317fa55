/*
 * Shows the about screen: the app name with its version, the watch firmware version, and links to
 * the official site, a Wx screen and the common-questions screen. The firmware text is first
 * filled from the value cached in FilePreferenceStoreUtil. An AsyncTask then asks HttpUtils for
 * the current device's info and, on a 200 reply, writes the new text back to both the cache and
 * tv_watch_version, so the next visit starts from the latest known value.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.custom.util.AppInfos;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.HttpUtils;
import com.example.push.DemoApplication;
import com.zendatro.API.CSSResult;
import com.r0adkll.slidr.Slidr;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutUsActivity extends Activity {

	/**
	 * Written twice: in onCreate from the cache, and later on the UI thread in onPostExecute, so
	 * it must be assigned before the task starts.
	 */
	private TextView tv_watch_version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.renletor.kidproject.R.layout.activity_about_us);
		Slidr.attach(this,0,0);
		View titleBar = findViewById(com.renletor.kidproject.R.id.titleBar_about);
		TextView tvTitle = (TextView) titleBar.findViewById(com.renletor.kidproject.R.id.titlebar_title);
		ImageView ivBack = (ImageView) titleBar.findViewById(com.renletor.kidproject.R.id.titlebar_back);
		
		TextView app_name_code = (TextView)findViewById(com.renletor.kidproject.R.id.app_name_code);
		tv_watch_version = (TextView)findViewById(com.renletor.kidproject.R.id.watch_version);
		
		tv_watch_version.setText(FilePreferenceStoreUtil.getInstance(getBaseContext()).getDevVersion());
		
		View official_net = findViewById(com.renletor.kidproject.R.id.gf);
		// Takes the third element of the array from getAppInfo and shows it after the app name,
		// separated by a space.
		String app_version = (String) new AppInfos(this, null).getAppInfo()[2];
		app_name_code.setText(getString(com.renletor.kidproject.R.string.app_name)+" "+app_version);
	    tvTitle.setText("关于我们");
		ivBack.setImageResource(com.renletor.kidproject.R.drawable.icon_back);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutUsActivity.this.finish();
			}
		});
		
		official_net.setOnClickListener(new View.OnClickListener() {//官方网站
			
			@Override
			public void onClick(View v) {
                try {
					openWebByBrowser("http://www.vendor.example/");
				} catch (Exception e) {
					startActivity(new Intent(AboutUsActivity.this, OfficialNet.class));
				}
			}
		});
		View wx = findViewById(com.renletor.kidproject.R.id.wx);
		wx.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AboutUsActivity.this, Wx.class));
			}
		});
		View qa = findViewById(com.renletor.kidproject.R.id.qa);//常见问题
		qa.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AboutUsActivity.this, Activity_NormalProblem.class));
			}
		});
		new AsyncTask<Void, Void, CSSResult<Integer, String>>() {

			@Override
			protected CSSResult<Integer, String> doInBackground(Void... params) {
				
				// The device id is read when the task runs, so it uses whichever device is current
				// at that moment.
				String deviceId = DemoApplication.deviceId;
				return HttpUtils.newInstance(getBaseContext()).getDeviceInfo(deviceId);
			}

			@Override
			protected void onPostExecute(CSSResult<Integer, String> result) {
				super.onPostExecute(result);
				// Any status other than 200 leaves the cached firmware text in place.
				if (result.getStatus() == 200) { 
					Log.e("result.getResp() ", result.getResp()+"");
						try {
							JSONObject jsonObject = new JSONObject(result.getResp());
							// optString yields an empty string for a missing key, so a missing
							// field shows as an empty part on its side of the slash.
							String qsc_Version = jsonObject.optString("qsc_ver");
							String wifi_Version = jsonObject.optString("wifi_ver");

							FilePreferenceStoreUtil.getInstance(getBaseContext()).setDevVersion("固件版本 "+qsc_Version+"/"+wifi_Version);
							tv_watch_version.setText("固件版本 "+qsc_Version+"/"+wifi_Version);
						} catch (JSONException e) {
							// A malformed body only prints the trace; the cache and the view keep
							// their earlier value.
							e.printStackTrace();
						}
					
				}
			}
		}.execute();
	}

	/**
	 * Any exception from startActivity reaches the caller, which the official-site click relies on
	 * for its fallback.
	 */
	public void openWebByBrowser(String url) {
		  Uri uri = Uri
		    .parse(url);
		  
		  Intent it = new Intent(Intent.ACTION_VIEW, uri);
		  startActivity(it);
	}

}
