/*
 * Checks the about screen, which shows the stored firmware version first and replaces it once the
 * watch's version arrives. It also checks the links from that screen to the site, WeChat and FAQ
 * screens. Then it checks the official site's web screen: its loading text, refresh, going back
 * through history and closing.
 */
package com.example.secondbracelet.activity;

import static com.example.secondbracelet.activity.MoreSettingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.*;

import com.custom.util.FilePreferenceStoreUtil;
import com.example.push.DemoApplication;
import com.renletor.kidproject.*;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** About us: the versions, the official site, WeChat and the FAQ; the official site's screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

	@Test
	public void showsVersionsAndOpensSiteWxAndFaq() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		StandIn.api();
		StandIn.signIn(ctx, "13800000001", "111111");
		DemoApplication.deviceId = "b1000001";
		// A stored version that the screen must show before any request answers.
		FilePreferenceStoreUtil.getInstance(ctx).setDevVersion("固件版本 旧");
		// Only create() runs at first, so the stored version is checked before start() and
		// resume() lead to the current one.
		ActivityController<AboutUsActivity> c = Robolectric.buildActivity(AboutUsActivity.class).create();
		AboutUsActivity a = c.get();
		assertTrue(screen(a).startsWith("关于我们\n宝贝守护 1.0.0\n固件版本 旧\n"));
		c.start().resume().visible();
		StandIn.waitFor(() -> screen(a).contains("固件版本 QSC_1.2.0/WIFI_2.0.3"));
		a.findViewById(R.id.gf).performClick();
		assertEquals("http://www.vendor.example/", shadowOf(a).getNextStartedActivity().getDataString());
		// checkActivities(true) makes an intent that nothing resolves throw, as with no browser
		// installed, so the taps below must lead to the app's own screens.
		shadowOf(a.getApplication()).checkActivities(true); // no browser
		assertTrue(screen(started(a, R.id.gf)).startsWith("官方网站"));
		assertTrue(screen(started(a, R.id.wx)).startsWith("微信公众号"));
		assertTrue(screen(started(a, R.id.qa)).startsWith("常见问题"));
	}

	@Test
	public void officialNetLoadsWithItsTextRefreshesAndGoesBack() throws Exception {
		OfficialNet o = Robolectric.buildActivity(OfficialNet.class).setup().get();
		WebView web = o.findViewById(R.id.o_n);
		ShadowWebView w = shadowOf(web);
		String url = w.getLastLoadedUrl();
		assertEquals("http://www.kidwatch-official.example/", url);
		// 600 ms on the main looper lets the loading text appear while the page is still loading.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("官方网站\n努力加载中.\n页面加载慢时，可点击右上角刷新\n", screen(o));
		w.getWebViewClient().onPageFinished(web, url);
		// Four seconds after onPageFinished the loading lines are gone and only the title is left.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("官方网站\n", screen(o));
		o.findViewById(R.id.ibtn_web_refresh).performClick();
		assertEquals(1, w.getReloadInvocations());
		w.setCanGoBack(true);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With history present, both the back key and the title bar's back go back in the page
		// instead of closing it, which gives two goBack calls.
		o.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		o.findViewById(R.id.titlebar_back).performClick();
		assertEquals(2, w.getGoBackInvocations());
		// After a load error, back closes the screen even though canGoBack is still true.
		w.getWebViewClient().onReceivedError(web, -2, "", url);
		o.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(o.isFinishing());
		o = Robolectric.buildActivity(OfficialNet.class).setup().get();
		o.onKeyDown(KeyEvent.KEYCODE_BACK, back); // the first page, no history: closes
		assertTrue(o.isFinishing());
	}
}
