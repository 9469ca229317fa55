/*
 * Shows the guardian members of the current device and lets an admin invite phone numbers or
 * revoke members. The cached map from DemoApplication is shown first; GetMemberTask then refetches
 * it, and its getMember callback replaces the map and rebuilds mList through doList. Invites and
 * revocations both go through InvitationTask, with type "0" for invite and "1" for cancel.
 * invitationResult then updates mList and the shared map and refetches from the server. mList is
 * ordered by flag: the flag 0/2 entry, the flag 1 entry, non-editable flag 4 members, then flag 3
 * invitations.
 */
package com.renletor.kidproject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratro.runnable.GetMemberTask;
import com.belratro.runnable.InvitationTask;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.MemberBean;
import com.example.customerAlertDialog.AlertDialog_InsertWatchNum;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.customerAlertDialog.AlertDialog_Message2;
import com.example.push.DemoApplication;
import com.example.secondbracelet.activity.ContactsAdapter;
import com.example.secondbracelet.activity.SystemContactListActivity;
import com.example.secondbracelet.fragment.BaseViewHolder;
import com.zendatro.oauth.MiscUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

@SuppressLint("ViewHolder")
public class Member extends Activity implements View.OnClickListener,
		BaseViewHolder.RecyclerItemLongClickListener, GetMemberTask.OnGetMembers,
		InvitationTask.OnInvitationResult {
	private ProgressDialog mProgressDialog;
	/**
	 * Keyed by account, and handed back to DemoApplication through addReLationMap after every
	 * local change.
	 */
	private HashMap<String, MemberBean> memberMap;
	private ArrayList<MemberBean> mList = new ArrayList<MemberBean>();
	private ContactsAdapter mAdapter;
	/**
	 * Set by showDeletInvitatesDialog and read, then reset, by the type "1" result; -1 means no
	 * removal is pending.
	 */
	private int deletPosition = -1;
	/**
	 * The limit onClick checks before opening the invite dialog. doList raises it to the list size
	 * when more than six entries exist.
	 */
	private int maxSzie = 6;
	/**
	 * Number of entries that are not flag 3 invitations; invitations start at this index in mList.
	 */
	private int unInvitateListSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_member);
		initTitle();
		initView();
	}

	private void initTitle() {
		View titleBar = findViewById(R.id.titleBar_member);
		TextView title = (TextView) titleBar.findViewById(R.id.titlebar_title);
		ImageView back = (ImageView) titleBar.findViewById(R.id.titlebar_back);
		title.setText(R.string.guardianship);
		back.setImageResource(R.drawable.icon_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		RecyclerView rvMembers = (RecyclerView) findViewById(R.id.recycler_members);
		Button btnStartInvate = (Button) findViewById(R.id.btn_invitation);
		boolean isAdmin = FilePreferenceStoreUtil.getInstance(getBaseContext())
				.isAdmin(DemoApplication.deviceId);
		// Non-admins never get the invite button, so they have no path from this screen to
		// onClick.
		if (!isAdmin) {
			btnStartInvate.setVisibility(View.GONE);
		} else {
			btnStartInvate.setOnClickListener(this);
		}
		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		rvMembers.setLayoutManager(llm);
		rvMembers.setItemAnimator(new DefaultItemAnimator());
		rvMembers.setHasFixedSize(true);
		mAdapter = new ContactsAdapter(this);
		mAdapter.setItemViewType(1);
		mAdapter.setOnItemLongClickListener(this);
		rvMembers.setAdapter(mAdapter);
		memberMap = DemoApplication.getInstance().getMemberMap();
		// A non-empty cached map is shown at once, but a server fetch follows in every branch.
		if (memberMap == null) {
			Log.e("getMemberFromServer", "memberMap is null");
			getMemberFromServer();
		} else if (memberMap.size() == 0) {
			Log.e("getMemberFromServer", "memberMap.size is 0");
			getMemberFromServer();
		} else {
			doList();
			getMemberFromServer();
		}
	}

	@Override
	public void onItemLongClick(View view, int position) {

	}

	@Override
	public void onClick(View v) {
		// Only the invite button is wired to this handler; the list counts as full once mList
		// reaches maxSzie.
		if (mList.size() >= maxSzie) {
			ToastUtil.show(getBaseContext(), "邀请列表已满");
			return;
		}
		final AlertDialog_InsertWatchNum dialog = new AlertDialog_InsertWatchNum(
				this);
		dialog.setTitle("邀请号码");
		dialog.setCanceledOnTouchOutside(false);
		dialog.setEditTextLimit(11);
		dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setMiddleButton("电话本", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转到联系人列表界面
				Intent intent = new Intent(Member.this,
						SystemContactListActivity.class);
				startActivityForResult(intent, 0);
				dialog.dismiss();
			}
		});
		dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String inserNum = dialog.getInserNum();
				// A number counts as a duplicate if it matches the account of any entry that is
				// not flag 3, after that account passes through MiscUtil.getNumber. Entries still
				// pending as invitations are skipped, so their numbers can be invited again.
				if (inserNum.length() == 11) {
					int size = mList.size();
					boolean canInvitate = true;
					for (int i = 0; i < size; i++) {
						MemberBean bean = mList.get(i);
						if (bean.getFlag() != 3) {
							String telNum = bean.getAccount();
							telNum = MiscUtil.getNumber(telNum);
							if (inserNum.equals(telNum)) {
								canInvitate = false;
								break;
							}
						}
					}
					if (!canInvitate) {
						ToastUtil.show(getBaseContext(), "您邀请的号码已是监护成员");
						return;
					}
					startInvitateOrCancel(inserNum, "0");
					dialog.dismiss();
				} else {
					ToastUtil.show(getBaseContext(), "请输入11位手机号码");
					return;
				}
			}
		});
	}

	private void startInvitateOrCancel(String tel, String type) {
		InvitationTask invitationTask = new InvitationTask(getBaseContext(),
				type, tel);
		// The answer arrives in invitationResult.
		invitationTask.setOnInvitationReuslt(Member.this);
		invitationTask.execute();
	}

	private void doList() {
		Set<String> set = memberMap.keySet();
		Iterator<String> iter = set.iterator();
		MemberBean firBean = null;
		MemberBean secBean = null;
		ArrayList<MemberBean> member = new ArrayList<MemberBean>();
		ArrayList<MemberBean> invitation = new ArrayList<MemberBean>();
		while (iter.hasNext()) {
			String key = iter.next();
			MemberBean memberBean = memberMap.get(key);
			int flag = memberBean.getFlag();
			// If several entries share flag 0/2, or share flag 1, only the last one the iteration
			// reaches keeps the slot. Other flags, and flag 4 entries with canEdit true, never
			// reach mList.
			if (flag == 0
					|| flag == 2) {
				firBean = memberBean;
			} else if (flag == 1) {
				secBean = memberBean;
			} else if (flag == 4) {
				boolean canEdit = memberBean.isCanEdit();
				if (!canEdit) {
					member.add(memberBean);
				}
			} else if (flag == 3) {
				invitation.add(memberBean);
			}
		}
		// Either of the first two slots may be null when the map lacks that flag. remove(null)
		// drops only the first null it finds, so it runs until none is left.
		mList.add(0, firBean);
		mList.add(1, secBean);
		mList.addAll(2, member);
		while (mList.remove(null));
		// Example: a first entry, no flag 1 entry and two flag 4 members leave size 3 after the
		// nulls go, so invitations are inserted from index 3.
		unInvitateListSize = mList.size();
		mList.addAll(unInvitateListSize, invitation);
		mList.remove(null);
		// Example: 3 members plus 2 invitations gives 5 entries, so maxSzie is 6 and the adapter
		// gets 3 and 3. With 4 members plus 4 invitations, maxSzie becomes 8 and the split is 4
		// and 4.
		if (mList.size() > 6) {
			maxSzie = mList.size();
		} else {
			maxSzie = 6;
		}
		mAdapter.setUnWhiteSize(unInvitateListSize, maxSzie
				- unInvitateListSize);
		mAdapter.setList(mList);
	}

	/** 从服务器获取成员列表 */
	private void getMemberFromServer() {
		showProgressDialog("更新列表...");
		GetMemberTask task = new GetMemberTask(getBaseContext(),
				DemoApplication.deviceId);
		task.setOnGetMembers(this);
		task.execute();
	}

	private void showProgressDialog(String text) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
		mProgressDialog.setMessage(text);
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	@Override
	public void getMember(int status, String pid, String currentAccount,
			HashMap<String, MemberBean> map) {
		// 返回更新后的列表
		if (status == 200) {
			// On 200 the server map replaces the cache. The current account's own entry supplies
			// the relation that is stored for that account and device.
			memberMap = map;
			DemoApplication.getInstance().addReLationMap(pid, memberMap);
			MemberBean selfBean = memberMap.get(currentAccount);
			String relation = selfBean.getRelation();
			FilePreferenceStoreUtil.getInstance(getBaseContext())
					.storeUserNDevRelation(currentAccount, pid, relation);
			// Cleared first because doList only appends to mList.
			if (mList.size() != 0) {
				mList.clear();
			}
			doList();
		} else {
			ToastUtil.show(getBaseContext(), "列表更新失败");
		}
		// Runs on both outcomes, closing the dialog that getMemberFromServer opened.
		dismissProgressDialog();
	}

	// responState：0为成功，2为异常手机号码
	@Override
	public void invitationResult(int status, int responState, String type,
			HashMap<String, Boolean> result, ArrayList<MemberBean> list) {
		if (status == 200) {
			if (responState == 0) {
				// Builds one line per number in result, marking each as an invite success or
				// failure.
				if (type.equals("0")) {
					// 显示成功与否
					Set<String> set = result.keySet();
					Iterator<String> iter = set.iterator();
					StringBuffer buffer = new StringBuffer();
					while (iter.hasNext()) {
						String tel = iter.next();
						boolean isSuccess = result.get(tel);
						buffer.append("号码:")
								.append(tel)
								.append(isSuccess ? "  邀请成功" : "  邀请失败")
								.append("\n");
					}
					String invitateResult = buffer.toString();
					showInvitattionResultDialog(invitateResult);
					int i = 0;
					// Drops from list every bean whose account is already in mList. i advances
					// only when nothing was removed, because a removal shifts the next bean into
					// index i. Example: if list holds A, B, C and only B is present, the result is
					// A, C.
					while (i < list.size()) {
						MemberBean list_memberBean = list.get(i);
						String list_account = list_memberBean.getAccount();
						boolean isRemove = false;
						for (int j = 0; j < mList.size(); j++) {
							MemberBean mList_memberBean = mList.get(j);
							String mList_account = mList_memberBean
									.getAccount();
							if (list_account.equals(mList_account)) {
								list.remove(list_memberBean);
								isRemove = true;
								break;
							}
						}
						if (!isRemove)
							i++;
					}
					// result是当前发起邀请号码的返回结果
					// list为经过筛选后的用户Bean，且这些Bean都不能存在于列表当中
					mList.addAll(mList.size(), list);
					mList.remove(null);
					mAdapter.setList(mList);

					int size = list.size();
					// 更新本地Map
					if (size != 0) {
						String pid = DemoApplication.deviceId;
						for (i = 0; i < size; i++) {
							MemberBean memberBean = list.get(i);
							if (memberBean != null) {
								memberMap
										.put(memberBean.getAccount(), memberBean);
							}
						}
						DemoApplication.getInstance().addReLationMap(pid,
								memberMap);
					}
					// Refetches so mList and the map end up matching the server; the fetch
					// callback closes the progress dialog.
					getMemberFromServer();
				}
				if (type.equals("1")) {
					// 删除项的位置
					if (deletPosition != -1) {
						MemberBean memberBean = mList.get(deletPosition);
						mList.remove(deletPosition);
						deletPosition = -1;
						mAdapter.setList(mList);
						memberMap.remove(memberBean.getAccount());
						String pid = DemoApplication.deviceId;
						DemoApplication.getInstance().addReLationMap(pid,
								memberMap);
					}
					getMemberFromServer();
				}
			} else if (responState == 2) {
				ToastUtil.show(getBaseContext(), "手机号码错误");
				dismissProgressDialog();
			}
		} else if (status == -1) {
			ToastUtil.show(getBaseContext(), "网络未连接");
			dismissProgressDialog();
		} else {
			// 异常
			ToastUtil.show(getBaseContext(), "服务器异常");
			dismissProgressDialog();
		}
	}

	private void showInvitattionResultDialog(String invitateResult) {
		final AlertDialog_Message2 dialog = new AlertDialog_Message2(this);
		dialog.setTitle("邀请结果");
		dialog.setMessage(invitateResult);
		dialog.setPositiveButton("关闭", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 100 comes from the contact list with a "tel" extra. The request code is not
		// checked, and the number gets the same duplicate rule as the dialog's OK button.
		if (resultCode == 100) {
			// 从手机联系人返回手机号码
			String tel = data.getStringExtra("tel");
			if (tel.length() == 11) {
				int size = mList.size();
				boolean canInvitate = true;
				for (int i = 0; i < size; i++) {
					MemberBean bean = mList.get(i);
					if (bean.getFlag() != 3) {
						String telNum = bean.getAccount();
						telNum = MiscUtil.getNumber(telNum);
						if (tel.equals(telNum)) {
							canInvitate = false;
							break;
						}
					}
				}
				if (!canInvitate) {
					ToastUtil.show(getBaseContext(), "您邀请的号码已是监护成员");
					return;
				}
				startInvitateOrCancel(tel, "0");
			} else {
				ToastUtil.show(getBaseContext(), "请以11位手机号码作为邀请号码");
			}
		}
	}

	// 删除邀请方法
	public void showDeletInvitatesDialog(final MemberBean memberBean,
			int position) {
		// The position is stored before the user confirms, so the type "1" result knows which row
		// to drop.
		deletPosition = position;
		final AlertDialog_Message dialog = new AlertDialog_Message(this);
		dialog.setTitle("提示");
		dialog.setMessage("您将撤销该成员的关注资格！");
		dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress dialog is shown here so the deletion wait is visible; the fetch
				// that follows the result dismisses it.
				showProgressDialog("删除中...");
				startInvitateOrCancel(memberBean.getAccount(), "1");
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
}
