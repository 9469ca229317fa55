/*
 * Calls HttpUtils against the ApiServer, both synchronously and through a registered callback, and
 * checks status codes, JSON bodies and a downloaded recording. listen() signs in and stores each
 * async result in ops under its operation name, asserting that it arrives on the main looper. op()
 * waits for one name and parses its body. A status of -1 is the result when the server cannot be
 * reached, and 401 the result for a wrong or cleared account.
 */
package com.custom.util;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.*;

import com.belratro.runnable.DownloadFileRunnable;
import com.renletor.kidproject.StandIn;
import com.zendatro.API.*;

import java.io.FileInputStream;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final HttpUtils http = HttpUtils.newInstance(ctx);
	/**
	 * Async results keyed by operation name; a later result for the same name replaces the earlier
	 * one.
	 */
	private final HashMap<String, CSSResult<Integer, String>> ops = new HashMap<>();

	private void listen() {
		StandIn.signIn(ctx, "13800000001", "111111");
		http.registerCallBack(new HttpAsyncCallBack() {
			public void onGetResult(String op, CSSResult<Integer, String> r) {
				// Any callback delivered off the main looper fails the test here.
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				ops.put(op, r);
			}
			public void onGetSyncFromResult(String op, CSSResult<Integer, byte[]> r) {}
			public void onGetSyncToResult(String op, CSSResult<Integer, Boolean> r) {}
		});
	}

	private JSONObject op(String op) throws Exception {
		StandIn.waitFor(() -> ops.containsKey(op));
		return new JSONObject(ops.get(op).getResp());
	}

	@Test
	public void signsInAsTheStoredAccountElse401() throws Exception {
		StandIn.api();
		StandIn.signIn(ctx, "13800000002", "222222");
		assertEquals("[{\"id\":\"b1000001\",\"p\":0},{\"id\":\"a0000003\",\"p\":1},{\"id\":\"b1000006\",\"p\":1}]",
				http.deviceListSync().getResp());
		// A wrong password gives 401 from login, although the list above came back for the stored
		// account.
		assertEquals(401, (int) http.login("zbx_13800000002", "111111").getStatus());
		StandIn.signIn(ctx, "13800000002", "111111");
		// With a wrong password stored, calls that sign in with the stored account get 401, and
		// with the account cleared they get 401 as well.
		assertEquals(401, http.unbindNunfollowDevice("b1000001"));
		FilePreferenceStoreUtil.getInstance(ctx).clearAccount();
		assertEquals(401, (int) http.getFamilyMember("b1000001").getStatus());
	}

	@Test
	public void serverDownGivesMinusOne() throws Exception {
		ApiServer api = StandIn.api();
		listen();
		api.stop();
		// The finally restarts the server even if an assertion fails, so the last check and later
		// tests find it running.
		try {
			assertEquals(-1, (int) http.login("zbx_13800000001", "111111").getStatus());
			assertEquals(-1, http.unbindDevice("b1000001"));
			// uploadFile returns a string array whose first element is the status text.
			assertEquals("-1", http.uploadFile("b1000001", "f", "1", new byte[1])[0]);
			http.deviceList();
			StandIn.waitFor(() -> ops.containsKey("list"));
			assertEquals(-1, (int) ops.get("list").getStatus());
		} finally {
			api.start();
		}
		assertEquals(200, (int) http.deviceListSync().getStatus());
	}

	@Test
	public void recordCommandGivesARecordingToDownload() throws Exception {
		StandIn.api();
		listen();
		http.startRecord("b1000001", 10);
		// The token from the record command's reply is passed on to request the audio.
		http.getAudioResource("b1000001", op("record").getString("tk"), true);
		http.getGPSLoc("b1000001", true);
		// the watch made a fresh fix for the command
		assertTrue(op("gps_loc").getLong("timestamp") > System.currentTimeMillis() / 1000 - 60);
		JSONObject rec = op("record_manifest");
		String fn = rec.getString("fn");
		// downloaded as the map screen starts it; a wrong receipt gives arg1 0
		assertEquals(1, download(fn, rec.getString("r")));
		byte[] head = new byte[4];
		new FileInputStream(ConstantParams.recordPath + fn).read(head);
		assertEquals("RIFF", new String(head));
		assertEquals(0, download(fn, "1"));
	}

	/**
	 * Runs a DownloadFileRunnable on the pool with its own main-looper handler, expects message 60
	 * and returns arg1: 1 when saved, 0 when refused.
	 */
	private int download(String fn, String r) throws Exception {
		// A one-element array, because the handler and the lambda can only capture effectively
		// final locals.
		Message[] got = { null };
		DownloadFileRunnable d = new DownloadFileRunnable(ctx, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				got[0] = Message.obtain(m);
			}
		});
		d.setParams("b1000001", fn, r, "16");
		d.setPrifixPath(ConstantParams.recordPath);
		EventHandlingPoolUtils.newInstance().execute(d);
		StandIn.waitFor(() -> got[0] != null);
		assertEquals(60, got[0].what);
		return got[0].arg1;
	}
}
