/*
 * Shows a website in a WebView with a small loading indicator. startProText drives a loop on
 * mHandler that cycles four dot strings every 300 ms while isLoading is true, and stopProText ends
 * the loop by clearing that flag. MyClient's page callbacks show or hide the progress panel and
 * start or stop the loop. onReceivedError records the failing URL, which onKeyDown uses when
 * deciding between going back and closing. A separate hint label hides about four seconds after
 * creation.
 */
package com.example.secondbracelet.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.r0adkll.slidr.Slidr;
import com.renletor.kidproject.R;

@SuppressLint("SetJavaScriptEnabled")
public class OfficialNet extends Activity {
	/**
	 * Base address; onKeyDown also builds the two home page addresses from it by appending paths.
	 */
	private String myurl = "http://www.kidwatch-official.example/";
	private boolean isLoading;
	private Handler mHandler;

	private WebView	webview;

	private TextView tvPro, tvPrompt;
	private String[] proText = new String[] { "努力加载中", "努力加载中.", "努力加载中..",
			"努力加载中..." };
	/**
	 * Tick counter for the dot cycle; index % 4 picks the text, for example index 5 shows
	 * proText[1].
	 */
	protected int index;
	private View llProgress;
	/**
	 * Written by MyClient.onReceivedError and read by onKeyDown; nothing here clears it.
	 */
	public String failingUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_officialnet);
		// 滑动关闭代码片断
		Slidr.attach(this, 0, 0);
		initTitleBar();
		mHandler = new Handler();
		llProgress = findViewById(R.id.ll_progress);
		tvPro = (TextView) findViewById(R.id.tv_progress);
		tvPrompt = (TextView) findViewById(R.id.tv_web_prompt);
		ImageButton ibtnRefresh = (ImageButton) findViewById(R.id.ibtn_web_refresh);
		webview = (WebView) findViewById(R.id.o_n);
		startProText();
		WebSettings webSettings = webview.getSettings();

		webSettings.setJavaScriptEnabled(true);
		// 设置适应屏幕
		webSettings.setUseWideViewPort(true);
		// 提高渲染优先级
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webview.setInitialScale(1);
		webview.requestFocus();
		webview.loadUrl(myurl);
		webview.setWebViewClient(new MyClient());
		ibtnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing isLoading lets the pending tick end its loop; onPageStarted restarts it
				// only if the panel is hidden.
				stopProText();
				try {
					Thread.sleep(300);
					webview.reload();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		// 使提示语显示几秒后隐藏
		mHandler.postDelayed(new Runnable() {
			private int sec;

			@Override
			public void run() {
				// Ticks at 1, 2 and 3 s raise sec to 3, so the hint hides on the tick at about 4
				// s.
				if (sec == 3) {
					tvPrompt.setVisibility(View.GONE);
				} else {
					sec++;
					mHandler.postDelayed(this, 1000);
				}
			}
		}, 1000);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/** 初始化标题栏 */
	private void initTitleBar() {
		View titleBar = findViewById(R.id.titleBar_official);
		TextView title = (TextView) titleBar.findViewById(R.id.titlebar_title);
		ImageView back = (ImageView) titleBar.findViewById(R.id.titlebar_back);
		title.setText("官方网站");
		back.setImageResource(R.drawable.icon_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 继续返回到上一个页面
				if (webview.canGoBack()) {
					webview.goBack();
				} else {
					// 回到主页
					finish();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Logs the current URL on every key press, not only back.
		android.util.Log.wtf("getWebUrl", webview.getUrl());
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Steps back in history unless there is none, the URL is null, the last load error was
			// for the site root, or the page is one of the two home pages. In those cases the screen
			// closes.
			if (webview.canGoBack() && webview.getUrl() != null && !myurl.equals(failingUrl) && !(myurl + "index.asp").equals(webview.getUrl()) && !(myurl + "chinese/index.asp").equals(webview.getUrl())) {
				webview.goBack();
			}else {
				finish();
			}
		}
		// Returning true consumes every key, so no key press reaches the default handling.
		return true;
	}

	@Override
	protected void onDestroy() {
		// 停止提示语
		stopProText();
		// 清空缓存
		webview.clearCache(true);
		super.onDestroy();
	}

	private void startProText() {
		isLoading = true;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The loop stops itself: once isLoading is false, no further tick is posted.
				if (isLoading) {
					tvPro.setText(proText[index % 4]);
					index++;
					mHandler.postDelayed(this, 300);
				}
			}
		}, 300);
	}

	private void stopProText() {
		tvPro.setText(proText[0]);
		isLoading = false;
		index = 0;
	}

	class MyClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			llProgress.setVisibility(View.GONE);
			stopProText();
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The check keeps a second dot loop from starting while the panel is already visible,
			// for example during a redirect.
			if (llProgress.getVisibility() == View.GONE) {
				llProgress.setVisibility(View.VISIBLE);
				startProText();
			}
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			android.util.Log.wtf("errorCode=>"+ errorCode, "description=>"+ description +"   failingUrl=>"+ failingUrl);
			// Stored on the activity so the back key can test whether the site root failed to
			// load.
			OfficialNet.this.failingUrl = failingUrl;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
