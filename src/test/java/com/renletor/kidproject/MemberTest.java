/*
 * Tests the Member screen, which lists the guardians and invitations of watch b1000001 and sends
 * invitations. open() signs in, stores the admin flag and caches a relation map of MemberBean
 * values keyed by account. It then builds the screen and waits for its loading dialog, so rows()
 * shows the fetched list, or the cached one when a bad password makes the fetch fail. invite()
 * uses the invitation dialog and pick() uses SystemContactListActivity backed by a one-row
 * contacts provider. resultDialog() waits for the AlertDialog_Message2 that reports an invitation.
 */
package com.renletor.kidproject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import com.belratro.runnable.InvitationTask;
import com.custom.util.*;
import com.example.customerAlertDialog.AlertDialog_Message2;
import com.example.push.DemoApplication;
import com.example.secondbracelet.activity.SystemContactListActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.HashMap;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MemberTest {
	/**
	 * The rows of the seeded b1000001 as the admin sees them: the admin's own row, then the other
	 * guardian.
	 */
	private static final String FIXED = "我(爸爸)主帐号\n13800000001\n妈妈\n13800000002\n";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private ApiServer api;
	private Member a;

	@Before
	public void setUp() throws Exception {
		api = StandIn.api();
	}

	/** Opens the guardians of b1000001 with this cached map; waits for the fetch. */
	private void open(String phone, String pwd, boolean admin, MemberBean... cached) throws Exception {
		StandIn.signIn(ctx, phone, pwd);
		DemoApplication.deviceId = "b1000001";
		FilePreferenceStoreUtil.getInstance(ctx).setIsAdmin("b1000001", admin);
		HashMap<String, MemberBean> map = new HashMap<String, MemberBean>();
		for (MemberBean b : cached)
			map.put(b.getAccount(), b);
		DemoApplication.getInstance().addReLationMap("b1000001", map);
		a = Robolectric.buildActivity(Member.class).setup().get();
		Dialog loading = ShadowDialog.getLatestDialog();
		StandIn.waitFor(() -> !loading.isShowing());
	}

	private static MemberBean bean(String account, String relation, int flag) {
		MemberBean b = new MemberBean();
		b.setAccount(account);
		b.setRelation(relation);
		b.setFlag(flag);
		// Invitations (flag 3) and the 奶奶 row are marked editable, so the cached list holds both
		// kinds of editable rows.
		b.setCanEdit(flag == 3 || relation.equals("奶奶"));
		return b;
	}

	private String rows() {
		View rv = a.findViewById(R.id.recycler_members);
		// The list lays out its rows only once it is measured and laid out; 4000 pixels is tall
		// enough for every row to be bound and read.
		rv.measure(0, 0);
		rv.layout(0, 0, 480, 4000);
		return StandIn.describe(rv);
	}

	/** Types a number into the invitation dialog and clicks its button. */
	private void invite(String num, int button) {
		a.findViewById(R.id.btn_invitation).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialog_edit_one)).setText(num);
		d.findViewById(button).performClick();
	}

	/** Picks the phone's one contact, of this number, on the contacts screen. */
	private void pick(String tel) {
		// Any query gets the same single row of three values, so the caller must project three
		// columns.
		ShadowContentResolver.registerProviderInternal("com.android.contacts", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] cols, String s, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(cols);
				c.addRow(new Object[] { 1, "小姨", tel });
				return c;
			}
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] args) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] args) { return 0; }
		});
		// An empty number with the middle button opens the contacts screen instead of sending
		// anything.
		invite("", R.id.dialog_middle);
		Intent i = shadowOf(a).getNextStartedActivity();
		Activity p = Robolectric.buildActivity(SystemContactListActivity.class, i).setup().get();
		shadowOf((ListView) p.findViewById(R.id.list_contacts)).performItemClick(0);
		// The picker's result code and intent are handed back to Member as the system would on
		// return.
		shadowOf(a).receiveResult(i, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	/** Waits for the invitation result dialog; its texts. */
	private static String resultDialog() throws Exception {
		// Filtering by AlertDialog_Message2 skips any other dialog that may be shown at the same
		// time.
		StandIn.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(AlertDialog_Message2.class::isInstance));
		return StandIn.describe(ShadowDialog.getShownDialogs().stream().filter(AlertDialog_Message2.class::isInstance)
				.findFirst().get().getWindow().getDecorView());
	}

	private static void toast(String text) throws Exception {
		StandIn.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void adminInvitesSeesItListedAndDeletesIt() throws Exception {
		open("13800000001", "111111", true, bean("zbx_13800000001", "爸爸", 2), bean("13911111111", "邀", 3));
		assertEquals(FIXED, rows());
		invite("13800000003", R.id.dialog_positive);
		assertEquals("邀请结果\n号码:13800000003  邀请成功\n\n关闭\n", resultDialog());
		StandIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(FIXED + "邀请列表(1/4)\n关注成员\n13800000003\n删除\n", rows());
		assertTrue(api.watchJson("b1000001").contains("\"invite\":[\"13800000003\"]"));
		((ViewGroup) a.findViewById(R.id.recycler_members)).getChildAt(2).findViewById(R.id.tv_edit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		StandIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(api.watchJson("b1000001").contains("\"invite\":[]"));
		assertEquals(FIXED, rows());
	}

	@Test
	public void aFollowerSeesTheCachedListInOrderAndNoInviteButton() throws Exception {
		// The "bad" password makes the fetch fail, so the update-failure toast appears and the
		// cached map is what gets listed.
		open("13800000002", "bad", false, bean("zbx_13800000001", "爸爸", 1), bean("zbx_13800000002", "妈妈", 0),
				bean("zbx_13800000009", "舅舅", 4), bean("13700000001", "奶奶", 4), bean("13600000001", "邀", 3),
				bean("13600000002", "邀", 3), bean("13600000003", "邀", 3), bean("13600000004", "邀", 3));
		toast("列表更新失败");
		String rows = rows();
		// 7 rows: the limit grows to the size, 4 of 4 invitations; contacts are not listed
		assertTrue(rows, rows.startsWith("我(妈妈)\n13800000002\n主帐号(爸爸)\n13800000001\n舅舅\n13800000009\n邀请列表(4/4)\n"));
		assertTrue(rows.contains("13600000004") && !rows.contains("奶奶"));
		assertEquals(View.GONE, a.findViewById(R.id.btn_invitation).getVisibility());
		// invitations alone: the first row is one
		open("13800000002", "bad", false, bean("13600000001", "邀", 3));
		assertTrue(rows().contains("邀\n13600000001\n删除\n"));
	}

	@Test
	public void invitesANumberPickedFromThePhonesContacts() throws Exception {
		open("13800000001", "111111", true);
		// The contact's "+86" prefix, spaces and dashes are stripped before sending, leaving
		// 13800000003.
		pick("+86 138-0000-0003");
		StandIn.waitFor(() -> api.watchJson("b1000001").contains("\"invite\":[\"13800000003\"]"));
	}

	@Test
	public void refusesAGuardianAShortNumberAndAFullList() throws Exception {
		open("13800000001", "111111", true);
		// nothing is sent for these
		int requests = api.log().size();
		invite("13800000002", R.id.dialog_positive);
		assertEquals("您邀请的号码已是监护成员", ShadowToast.getTextOfLatestToast());
		invite("1380000000", R.id.dialog_positive);
		assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
		pick("13800000001");
		assertEquals("您邀请的号码已是监护成员", ShadowToast.getTextOfLatestToast());
		pick("1380000000");
		assertEquals("请以11位手机号码作为邀请号码", ShadowToast.getTextOfLatestToast());
		assertEquals(requests, api.log().size());
		// Four invitations are sent straight through HttpUtils; after reopening, the invite button
		// reports the list full.
		HttpUtils.newInstance(ctx).invitation("b1000001", "0", "13800000003,13800000004,13800000005,13800000006");
		open("13800000001", "111111", true);
		a.findViewById(R.id.btn_invitation).performClick();
		assertEquals("邀请列表已满", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void invitationResults() throws Exception {
		StandIn.signIn(ctx, "13800000001", "111111");
		// The number is invited once beforehand, so inviting it again on the screen fails with
		// code 1.
		HttpUtils.newInstance(ctx).invitation("b1000001", "0", "13800000003");
		open("13800000001", "111111", true);
		// code 1: invited already; the list keeps one row of it
		invite("13800000003", R.id.dialog_positive);
		assertEquals("邀请结果\n号码:13800000003  邀请失败\n\n关闭\n", resultDialog());
		StandIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(FIXED + "邀请列表(1/4)\n关注成员\n13800000003\n删除\n", rows());
		// state 2: the server finds no phone number in it
		invite("138-0000-00", R.id.dialog_positive);
		toast("手机号码错误");
		// Signing in again with a wrong password makes the next invitation get an error answer,
		// shown as a server error.
		StandIn.signIn(ctx, "13800000001", "bad");
		invite("13800000004", R.id.dialog_positive);
		toast("服务器异常");
		// Calling the result handler directly with -1 codes and null data gives the not-connected
		// toast.
		a.invitationResult(-1, -1, InvitationTask.TYPE_INVITATE, null, null);
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
	}
}
