/*
 * Drives the device, account and image runnables through the shared event pool and checks the
 * message code each posts to a main-looper handler. It also checks the rows, server files and
 * cached image they leave behind. Each test calls signIn() first, which also makes b1000001 the
 * chosen watch. The account and image tests then switch the chosen watch to b1000006, which the
 * account does not follow, to get the refusal codes.
 */
package com.belratro.runnable;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.*;

import com.belratro.db.*;
import com.custom.util.*;
import com.example.push.DemoApplication;
import com.renletor.kidproject.StandIn;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The device file, account file and head image: uploaded, downloaded and kept. */
@RunWith(RobolectricTestRunner.class)
public class UploadDevInfoRunnableTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Holds a copy of the last message the handler saw; Message.obtain(m) copies it because the
	 * looper recycles m once handleMessage returns.
	 */
	private Message got;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message m) {
			got = Message.obtain(m);
		}
	};

	/**
	 * Clears got first so the wait ends only on this runnable's reply, then returns that reply's
	 * what code; callers read got afterwards for obj and data.
	 */
	private int run(Runnable r) throws Exception {
		got = null;
		EventHandlingPoolUtils.newInstance().execute(r);
		StandIn.waitFor(() -> got != null);
		return got.what;
	}

	/**
	 * Downloads one watch's file, expects code 5 and the dataLocal flag echoed back, and returns
	 * the Device carried in obj, so callers can compare a local read with a server one.
	 */
	private Device device(String pid, boolean local) throws Exception {
		DownloadDevRunnable r = new DownloadDevRunnable(ctx, handler, pid);
		r.setDataLocal(local);
		assertEquals(5, run(r));
		assertEquals(local, got.getData().getBoolean("dataLocal"));
		return (Device) got.obj;
	}

	/**
	 * Downloads the head image of watch b1000001 with the given receipt, expects code 6 and
	 * returns the parcelable under "image", which is null for a receipt that does not match.
	 */
	private Object image(String receipt, boolean local) throws Exception {
		DownloadImageRunnable r = new DownloadImageRunnable(ctx, handler, "b1000001");
		r.setReceipt(receipt);
		r.setLocalData(local);
		assertEquals(6, run(r));
		return got.getData().getParcelable("image");
	}

	/**
	 * Returns the server's copy of a watch's file as a string; the tests use type 1 for the device
	 * file and type 0 for the account file.
	 */
	private String file(String pid, int type) {
		return new String(HttpUtils.newInstance(ctx).syncFromServer(pid, type).getResp());
	}

	private void signIn() throws Exception {
		StandIn.api();
		StandIn.signIn(ctx, "13800000001", "111111");
		// This is the chosen watch that the account and image uploads act on.
		DemoApplication.deviceId = "b1000001";
	}

	@Test
	public void downloadsKeepsAndUploadsTheDeviceFile() throws Exception {
		signIn();
		Device d = device("b1000001", false);
		assertEquals("小明 13900000001", d.getNameOfKid() + " " + d.getSimCode());
		assertEquals("小明", Device.query(ctx, "b1000001").getNameOfKid());
		// A server download marks the watch in infoDownloadFlag.
		assertTrue(DemoApplication.getInstance().infoDownloadFlag.get("b1000001"));
		// saved as the baby info screen saves it: the row is updated and the server keeps it
		Device changed = new Device.Builder(ctx, "b1000001").nameOfKid("小明明").grade("一年级")
				.simCode(d.getSimCode()).admin(d.getAdmin()).build();
		// Code 1 is a successful device upload; both the local read and the server's device file
		// then carry the new name.
		assertEquals(1, run(new UploadDevInfoRunnable(ctx, changed, true, handler)));
		assertEquals("小明明", device("b1000001", true).getNameOfKid());
		assertEquals(changed.packDeviceFile(), file("b1000001", 1));
		// another watch than the chosen one: its own row is updated
		device("b1000002", false);
		// Uploading for a watch other than the chosen one updates only that watch's row, and
		// b1000001 keeps the name it was given above.
		assertEquals(1, run(new UploadDevInfoRunnable(ctx, new Device.Builder(ctx, "b1000002").nameOfKid("小红红").build(), true, handler)));
		assertEquals("小红红 小明明", Device.query(ctx, "b1000002").getNameOfKid() + " " + Device.query(ctx, "b1000001").getNameOfKid());
		// an unknown watch gives a bare device; a watch not followed refuses the upload
		d = device("b9999999", false);
		assertEquals("b9999999 null", d.getDevice_id() + " " + d.getNameOfKid());
		// Code 2 is the refusal for a watch the account does not follow, and no row is left for
		// that watch.
		assertEquals(2, run(new UploadDevInfoRunnable(ctx, new Device.Builder(ctx, "b1000006").build(), true, handler)));
		assertNull(Device.query(ctx, "b1000006"));
	}

	@Test
	public void uploadsTheAccountFileThenKeepsIt() throws Exception {
		signIn();
		UserAccount account = new UserAccount(ctx, "zbx_13800000001", "爸爸");
		// Code 3 is a successful account upload; the run with false and an unfollowed watch below
		// gives code 4.
		assertEquals(3, run(new UploadAccInfoRunnable(ctx, account, true, handler)));
		assertEquals(account.packAccountFile(), file("b1000001", 0));
		assertEquals(1, account.update("accID=?", new String[] { "zbx_13800000001" })); // its row
		DemoApplication.deviceId = "b1000006";
		assertEquals(4, run(new UploadAccInfoRunnable(ctx, account, false, handler)));
	}

	@Test
	public void uploadsTheHeadImageThenGetsItBack() throws Exception {
		signIn();
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		assertEquals(3, run(new UploadImageRunnable(ctx, bitmap, handler)));
		String r = (String) got.obj;
		// The receipt posted as obj is the one stored for the watch, and the downloads below need
		// it.
		assertEquals(r, FilePreferenceStoreUtil.getInstance(ctx).getReceipt("b1000001"));
		// Removes the cached image so the server downloads that follow cannot use it; delete()
		// returning true also shows that the upload wrote the file.
		assertTrue(new File(ConstantParams.imagePath + "b1000001").delete());
		assertNull(image("1", false)); // a wrong receipt
		assertNotNull(image(r, false));
		assertTrue(DemoApplication.getInstance().headImgDownloadFlag.get("b1000001"));
		// With local true and no receipt, the image still comes back, read from the copy that the
		// previous download kept.
		assertNotNull(image(null, true));
		assertNotNull(EventHandlingPoolUtils.newInstance().loadCachedBitmap());
		DemoApplication.deviceId = "b1000006"; // not followed
		assertEquals(4, run(new UploadImageRunnable(ctx, bitmap, handler)));
	}
}
