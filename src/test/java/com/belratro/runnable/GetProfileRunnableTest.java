package com.belratro.runnable;

import static org.junit.Assert.*;

import android.content.Context;

import com.custom.util.*;
import com.example.push.DemoApplication;
import com.renletor.kidproject.StandIn;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** What the app learns of a watch when adding it and listing it: JudgePidTask, GetProfileRunnable. */
@RunWith(RobolectricTestRunner.class)
public class GetProfileRunnableTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private String got;

	private String profile(GetProfileRunnable r) throws Exception {
		got = null;
		r.setOnGetProfileResult(s -> got = "" + s);
		EventHandlingPoolUtils.newInstance().execute(r);
		StandIn.waitFor(() -> got != null);
		return got;
	}

	private String judge(String pid, String ak) throws Exception {
		got = null;
		JudgePidTask task = new JudgePidTask(ctx, pid, ak);
		task.setOnJudgeIotResultListener((status, state) -> got = status + " " + state);
		task.execute();
		StandIn.waitFor(() -> got != null);
		return got;
	}

	@Test
	public void keepsProfilesAndTheSimNumberOfASingleWatch() throws Exception {
		StandIn.api();
		StandIn.signIn(ctx, "13800000002", "222222");
		FilePreferenceStoreUtil store = FilePreferenceStoreUtil.getInstance(ctx);
		// the map screen's list: profiles of all, no SIM number stored
		assertEquals("200", profile(new GetProfileRunnable(ctx, Arrays.asList("b1000001", "b1000006"))));
		assertEquals("13900000001", DemoApplication.getInstance().getProfile("b1000001").getTel());
		assertEquals(0, DemoApplication.getInstance().getProfile("b1000006").getCmd());
		assertEquals("", store.getCurrentDeviceSimCode("b1000006"));
		// one watch, as after binding: its SIM number is stored
		assertEquals("200", profile(new GetProfileRunnable(ctx, "b1000006")));
		assertEquals("13900000006", store.getCurrentDeviceSimCode("b1000006"));
		// a watch missing from the answer (not followed) gets no profile; the status stays 200
		assertEquals("200", profile(new GetProfileRunnable(ctx, Arrays.asList("b1000002"))));
		assertNull(DemoApplication.getInstance().getProfile("b1000002"));
		// a watch whose profile has no phone number keeps the SIM number known
		StandIn.signIn(ctx, "13800000003", "333333");
		assertEquals(200, (int) HttpUtils.newInstance(ctx).bindDeviceByid("c7000004", "45678123").getStatus());
		store.StoreDeviceSimCode("c7000004", "13900000004");
		assertEquals("200", profile(new GetProfileRunnable(ctx, "c7000004")));
		assertEquals("13900000004", store.getCurrentDeviceSimCode("c7000004"));
	}

	@Test
	public void judgesAnIdAndItsCode() throws Exception {
		StandIn.api();
		StandIn.signIn(ctx, "13800000003", "333333");
		assertEquals("200 0", judge("c7000004", "45678123")); // IoT, SIM number wanted
		assertEquals("200 3", judge("b1000005", "56781234"));
		assertEquals("200 2", judge("b1000005", "12345678")); // wrong code
		StandIn.signIn(ctx, "13800000003", "1");
		assertEquals("401 -1", judge("b1000005", "56781234"));
	}
}
