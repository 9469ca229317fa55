/*
 * Drives ContactListActivity through its add, edit, delete, sync and back-key flows, checking the
 * rendered rows, the toasts, and what the ApiServer holds for watch b1000001. Before each test,
 * setUp signs in and selects that watch. open() builds the activity and waits until its loading
 * dialog closes. The row helpers lay out the RecyclerView before reading it. Adding and editing
 * end in the same dialog, so both go through fill(), which returns the latest toast; this lets
 * each check in the dialog be asserted by its message.
 */
package com.example.secondbracelet.activity;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.custom.util.*;
import com.example.customerAlertDialog.AlertDialog_AddPhoneNum;
import com.example.push.DemoApplication;
import com.renletor.kidproject.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {
	/**
	 * The two rows that head every list here. They come before the custom whitelist header and,
	 * unlike custom rows, have no trailing 编辑 (edit) line. The one marked (我) carries the number
	 * used to sign in.
	 */
	private static final String FIXED = "(我)爸爸\n电话:13800000001\n妈妈\n电话:13800000002\n";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private ApiServer api;
	private ContactListActivity a;

	@Before
	public void setUp() throws Exception {
		api = StandIn.api();
		StandIn.signIn(ctx, "13800000001", "111111");
		// Selects the watch that the activity reads and writes. addingNeedsAWatchThatSupportsIt
		// replaces it with another id.
		DemoApplication.deviceId = "b1000001";
	}

	private void open() throws Exception {
		// setup() runs create, start and resume, so the loading dialog is already the latest
		// dialog when loaded() looks for it.
		a = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		loaded();
	}

	private static void loaded() throws Exception {
		// The dialog is captured once, before waiting, so a dialog opened later cannot take its
		// place in the check.
		Dialog loading = ShadowDialog.getLatestDialog();
		StandIn.waitFor(() -> !loading.isShowing());
	}

	private String rows() {
		RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler_contacts);
		// Robolectric does not lay views out on its own. The tall 10000-pixel layout makes every
		// contact a bound child, not just those that would fit on a screen.
		rv.measure(0, 0);
		rv.layout(0, 0, 480, 10000);
		return StandIn.describe(rv);
	}

	/** The row showing this name. */
	private View row(String name) {
		rows();
		ViewGroup rv = (ViewGroup) a.findViewById(R.id.recycler_contacts);
		// This loop has no bound: a name that is not shown runs past the last child, where
		// getChildAt returns null, and the test fails with an exception.
		for (int i = 0;; i++)
			if (((TextView) rv.getChildAt(i).findViewById(R.id.tv_name)).getText().toString().equals(name))
				return rv.getChildAt(i);
	}

	/** Fills the add/edit dialog and confirms; the toast it gives, null for none. */
	private static String fill(String name, String num) {
		// Cleared so that a toast from an earlier step is not read as this one. A null return
		// therefore means the confirm raised no message.
		ShadowToast.reset();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialog_edit_one)).setText(name);
		((EditText) d.findViewById(R.id.dialog_edit_two)).setText(num);
		d.findViewById(R.id.dialog_positive).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private String add(String name, String num) {
		a.findViewById(R.id.titlebar_add).performClick();
		return fill(name, num);
	}

	private String edit(String row, String name, String num) {
		row(row).findViewById(R.id.tv_edit).performClick();
		return fill(name, num);
	}

	private void delete(String name) {
		row(name).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
	}

	private void sync() throws Exception {
		a.findViewById(R.id.btn_sync_list).performClick();
		loaded();
	}

	@Test
	public void addsEditsDeletesSyncsAndShowsTheSyncedListWhenReopened() throws Exception {
		open();
		// The header counts custom entries against the limit: two from the server out of 18.
		assertEquals(FIXED + "自定义白名单(2/18)\n奶奶\n电话:13700000001\n编辑\n爷爷\n电话:13700000002\n编辑\n", rows());
		assertNull(add("阿姨", "13600000001"));
		assertNull(add("舅舅", "13600000002"));
		assertNull(edit("奶奶", "外婆", "13700000001"));
		assertNull(edit("阿姨", "阿姨", "13600000009"));
		delete("爷爷");
		// Kept from before the sync so that the reopened list can be compared line by line,
		// regardless of order.
		String[] shown = rows().split("\n");
		assertEquals(FIXED + "自定义白名单(3/18)\n舅舅\n电话:13600000002\n编辑\n外婆\n电话:13700000001\n编辑\n阿姨\n"
				+ "电话:13600000009\n编辑\n", rows());
		sync();
		// A sync sends the whole custom list as a "white" map from number to name, reflecting the
		// edits and without the deleted entry.
		assertTrue(api.watchJson("b1000001")
				.contains("\"white\":{\"13700000001\":\"外婆\",\"13600000002\":\"舅舅\",\"13600000009\":\"阿姨\"}"));
		open();
		String[] reopened = rows().split("\n");
		// After sorting, only the multiset of lines must match, so a different order after
		// reloading still passes.
		Arrays.sort(shown);
		Arrays.sort(reopened);
		assertArrayEquals(shown, reopened);
	}

	@Test
	public void leavingUnsyncedAsksFirst() throws Exception {
		open();
		add("阿姨", "13600000001");
		// The wrong password makes this sync fail and leaves the addition unsynced. The right one
		// is restored afterwards so the dialog's sync can succeed.
		StandIn.signIn(ctx, "13800000001", "bad");
		a.findViewById(R.id.btn_sync_list).performClick();
		StandIn.waitFor(() -> "同步失败".equals(ShadowToast.getTextOfLatestToast()));
		StandIn.signIn(ctx, "13800000001", "111111");
		// With unsynced changes, back is consumed and a dialog asks whether to leave without
		// syncing, offering exit and sync buttons.
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(StandIn.describe(ask.getWindow().getDecorView()).contains("通讯录列表已改变，仍然不同步退出吗？\n退出\n同步"));
		// The positive button syncs and keeps the activity open.
		ask.findViewById(R.id.dialog_positive).performClick();
		loaded();
		assertTrue(api.watchJson("b1000001").contains("\"13600000001\":\"阿姨\""));
		assertFalse(a.isFinishing());
		add("舅舅", "13600000002");
		// The title-bar back takes the same path. Its negative button leaves without sending the
		// second addition.
		a.findViewById(R.id.titlebar_back).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
		assertTrue(a.isFinishing());
		assertFalse(api.watchJson("b1000001").contains("13600000002"));
	}

	@Test
	public void addingNeedsAWatchThatSupportsIt() throws Exception {
		DemoApplication.deviceId = "a0000003";
		open();
		a.findViewById(R.id.titlebar_add).performClick();
		assertEquals("您的手表不支持添加通讯录", ShadowToast.getTextOfLatestToast());
		// Only after the support value 3 is recorded for this id does the add button open the
		// dialog instead of the toast.
		DemoApplication.getInstance().setDeviceSupport("a0000003", 3);
		a.findViewById(R.id.titlebar_add).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog_AddPhoneNum);
	}

	@Test
	public void eachCheckOfTheEditDialog() throws Exception {
		open();
		// Each add returns the toast of the check it trips: illegal characters, empty name, number
		// length of 9 to 12 digits, same member, same number, and same name.
		assertEquals("输入包含非法字符,请重新输入", add("Café", "13600000001"));
		assertEquals("名字不能为空", add("", "13600000001"));
		assertEquals("请输入9~12位的号码", add("阿姨", "13600001"));
		assertEquals("该成员已存在", add("奶奶", "13700000001"));
		assertEquals("该号码已存在", add("阿姨", "13700000001"));
		assertEquals("名字重复了，换一个吧", add("爷爷", "13600000001"));
		// an edit that changes nothing just closes and queues nothing
		assertNull(edit("奶奶", "奶奶", "13700000001"));
		// With nothing queued, sync only reports that the list is already up to date.
		a.findViewById(R.id.btn_sync_list).performClick();
		assertEquals("当前通讯录已是最新的", ShadowToast.getTextOfLatestToast());
		// letters, digits, punctuation, spaces, the listed symbols and Chinese pass
		assertNull(add("Dad_1 ☕♫ (小明)", "136000000011"));
		assertTrue(rows().contains("Dad_1 ☕♫ (小明)\n电话:136000000011\n"));
	}

	@Test
	public void fixedNumbersNotListedTwiceAndFullAtTwenty() throws Exception {
		open();
		// Both custom entries are moved onto the fixed numbers. After syncing, no custom row or
		// header remains, because a number already in the fixed rows is not listed again.
		edit("奶奶", "奶奶", "13800000001");
		edit("爷爷", "爷爷", "13800000002");
		sync();
		assertEquals(FIXED, rows());
		ArrayList<MemberBean> more = new ArrayList<MemberBean>();
		// Nineteen entries, c10 to c28, are written straight to the server through HttpUtils with
		// action 2, bypassing the screen.
		for (int i = 10; i < 29; i++) {
			MemberBean b = new MemberBean();
			b.setAction(2);
			b.setAccount("136000000" + i);
			b.setRelation("c" + i);
			more.add(b);
		}
		HttpUtils.newInstance(ctx).editWhiteList("b1000001", more);
		open();
		// 21 rows: the limit grows to the size
		assertTrue(rows().contains("自定义白名单(19/19)"));
		a.findViewById(R.id.titlebar_add).performClick();
		assertEquals("通讯录列表已满！", ShadowToast.getTextOfLatestToast());
		// Deleting one still leaves 18 custom rows plus the two fixed ones, twenty in total, which
		// is still full. Only after a second deletion does add open the dialog.
		delete("c10");
		a.findViewById(R.id.titlebar_add).performClick();
		assertEquals("通讯录列表已满！", ShadowToast.getTextOfLatestToast());
		delete("c11");
		a.findViewById(R.id.titlebar_add).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog_AddPhoneNum);
	}
}
