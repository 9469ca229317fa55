/*
 * Robolectric tests that run the member tasks against the API set up by StandIn.api() after
 * signing in. Each helper clears got, sets a listener that renders the result as one string,
 * starts the task and polls until got is set. Members are rendered sorted by map key, so the
 * expected strings have a fixed order.
 */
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

/** The member screens' tasks: members, invitations, the watch's contact list. */
@RunWith(RobolectricTestRunner.class)
public class GetMemberTaskTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private String got;
	private HashMap<String, MemberBean> map;

	/**
	 * Each bean renders as "account:flag:canEdit:relation" after the head, with single spaces
	 * between.
	 */
	private static String show(Object head, Iterable<MemberBean> beans) {
		StringBuilder sb = new StringBuilder().append(head);
		for (MemberBean b : beans)
			sb.append(' ').append(b.getAccount() + ":" + b.getFlag() + ":" + b.isCanEdit() + ":" + b.getRelation());
		return sb.toString();
	}

	private String members(String pid) throws Exception {
		got = null;
		GetMemberTask task = new GetMemberTask(ctx, pid);
		task.setOnGetMembers((status, p, me, m) -> {
			map = m;
			// A null map renders as the head alone, as in "403 null" below. The raw map is kept in
			// the field for the test to pass on to DemoApplication.
			got = show(status + " " + me, m == null ? new ArrayList<>() : new TreeMap<>(m).values());
		});
		task.execute();
		StandIn.waitFor(() -> got != null);
		return got;
	}

	private String invite(InvitationTask task) throws Exception {
		got = null;
		task.setOnInvitationReuslt((state, resp, action, m, list) -> got = show(state + " " + resp + " "
				+ action + " " + (m == null ? null : new TreeMap<>(m)), list));
		task.execute();
		StandIn.waitFor(() -> got != null);
		return got;
	}

	/**
	 * Arguments come in pairs of account and action, with the action parsed as an int. Every bean
	 * gets the same relation, which later checks look for.
	 */
	private static ArrayList<MemberBean> beans(String... accountAction) {
		ArrayList<MemberBean> list = new ArrayList<>();
		for (int i = 0; i < accountAction.length; i += 2) {
			MemberBean b = new MemberBean();
			b.setAccount(accountAction[i]);
			b.setAction(Integer.parseInt(accountAction[i + 1]));
			b.setRelation("姑姑");
			list.add(b);
		}
		return list;
	}

	@Test
	public void flagsEachMemberForTheAskingAccount() throws Exception {
		StandIn.api();
		StandIn.signIn(ctx, "13800000002", "222222");
		// The asking account comes back in its prefixed form, and only that account's entry reads
		// flag 0.
		assertEquals("200 zbx_13800000002 13700000001:4:true:奶奶 13700000002:4:true:爷爷"
				+ " zbx_13800000001:1:false:爸爸 zbx_13800000002:0:false:妈妈", members("b1000001"));
		// the app keeps the map and sets the signed-in account's relation in it
		DemoApplication.deviceId = "b1000001";
		DemoApplication.getInstance().addReLationMap("b1000001", map);
		DemoApplication.getInstance().setRelation("b1000001", "姨妈", -1);
		assertEquals("姨妈", DemoApplication.getInstance().getMemberMap().get("zbx_13800000002").getRelation());
		StandIn.signIn(ctx, "13800000001", "111111");
		// Signed in as the other parent, the same entry for 13800000001 reads flag 2 instead of 1.
		assertTrue(members("b1000001").contains(" zbx_13800000001:2:false:爸爸"));
		// A watch this account does not follow gives 403 and no map.
		assertEquals("403 null", members("b1000006"));
	}

	@Test
	public void invitesNumbersAndDropsThoseAnsweredWith1() throws Exception {
		StandIn.api();
		StandIn.signIn(ctx, "13800000001", "111111");
		DemoApplication.deviceId = "b1000001";
		// Both numbers come back in the map, but only the one mapped to true stays in the list.
		assertEquals("200 0 0 {13700000009=true, 13800000002=false} 13700000009:0:false:姑姑", invite(
				new InvitationTask(ctx, InvitationTask.TYPE_INVITATE, beans("13700000009", "0", "13800000002", "0"))));
		// After the invitation, the number appears as a member with flag 3 and the relation 关注成员.
		assertTrue(members("b1000001").contains(" 13700000009:3:true:关注成员"));
		assertEquals("200 0 1 {13700000009=true} 13700000009:3:true:关注成员",
				invite(new InvitationTask(ctx, InvitationTask.TYPE_INVITATE_CANCEL, "13700000009")));
		assertFalse(members("b1000001").contains("13700000009"));
		StandIn.signIn(ctx, "13800000002", "222222"); // not the admin
		// Only the prefix is checked, because the rest of the rendered list is not asserted.
		assertTrue(invite(new InvitationTask(ctx, "0", "13700000008")).startsWith("403 -1 0 null"));
	}

	@Test
	public void editsTheContactList() throws Exception {
		StandIn.api();
		StandIn.signIn(ctx, "13800000002", "222222");
		EditWhiteListTask task = new EditWhiteListTask(ctx, "b1000001");
		task.setParams(beans("13700000001", "1", "13700000003", "2"));
		got = null;
		task.setOnCallBackResult((status, resp) -> got = "" + status);
		task.execute();
		StandIn.waitFor(() -> got != null);
		assertEquals("200", got);
		// The added number shows the relation that beans gave it, sorted between 13700000002 and
		// the prefixed accounts.
		assertTrue(members("b1000001").contains(" 13700000002:4:true:爷爷 13700000003:4:true:姑姑 zbx"));
	}
}
