/*
 * Tests SendMsgTask as the chat screen uses it. The send helper stores a pending row in
 * TimeLineDBManager, runs the task with a main-looper Handler, and checks that arg1 echoes the 4
 * passed to setMessageBean. The test then checks the stored row's failure mark, the text held by
 * ApiServer and the token lookup.
 */
package com.belratro.runnable;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.*;

import com.belratro.db.*;
import com.example.push.DemoApplication;
import com.example.secondbracelet.activity.InteractiveBabyActivity;
import com.example.secondbracelet.activity.TimeLineBean;
import com.renletor.kidproject.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SendMsgTaskTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private Message got;

	/** Sends a text as the chat screen does: kept as pending, then sent; the stored row back. */
	private TimeLineBean send(String pid, String text) throws Exception {
		DemoApplication.deviceId = pid;
		TimeLineBean bean = new TimeLineBean();
		bean.setText(text);
		bean.setNeedProgress(true);
		TimeLineDBManager.getInstance(ctx).insert(pid, bean);
		got = null;
		SendMsgTask task = new SendMsgTask(ctx, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				// The message is copied because the looper recycles m once handleMessage returns.
				got = Message.obtain(m);
			}
		});
		task.setMessageBean(bean, 4);
		task.execute();
		StandIn.waitFor(() -> got != null);
		assertEquals(4, got.arg1);
		// Each watch gets one text in this test, so the first stored row is the one just sent.
		return TimeLineDBManager.getInstance(ctx).query(pid).get(0);
	}

	@Test
	public void sendsTheTextOrKeepsItFailed() throws Exception {
		ApiServer api = StandIn.api();
		StandIn.signIn(ctx, "13800000001", "111111");
		TimeLineBean sent = send("b1000001", "早点回家");
		assertEquals(SendMsgTask.SEND_SUCCESS, got.what);
		assertFalse(sent.isSendFailer());
		assertTrue(api.watchJson("b1000001").contains("\"texts\":[\"早点回家\"]"));
		assertTrue(InteractiveBabyActivity.isExistTk(ctx, "b1000001", sent.getToken()));
		// a watch this account does not follow: 403
		assertTrue(send("b1000006", "你好").isSendFailer());
		// got still holds the handler's message from this second send.
		assertEquals(SendMsgTask.SEND_FAILER, got.what);
	}
}
