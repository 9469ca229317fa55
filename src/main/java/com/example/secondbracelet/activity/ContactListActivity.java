/*
 * Shows the watch's address book in a RecyclerView and lets the user add, edit and delete custom
 * whitelist entries before pushing them to the server. Contacts come from an account-to-MemberBean
 * map, cached in the application object and refreshed through GetMemberTask; doList turns that map
 * into the ordered mList that the adapter displays. Edits are applied only locally and queued in
 * syncList with an action code, 2 for insert and 1 for delete. EditWhiteListTask sends the queue,
 * and on success the map is patched and the list fetched again. Leaving with a non-empty queue
 * asks for confirmation first.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belratro.runnable.EditWhiteListTask;
import com.belratro.runnable.GetMemberTask;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.MemberBean;
import com.example.customerAlertDialog.AlertDialog_AddPhoneNum;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.push.DemoApplication;
import com.example.secondbracelet.fragment.BaseViewHolder;
import com.zendatro.oauth.MiscUtil;
import com.renletor.kidproject.R;
import com.renletor.kidproject.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactListActivity extends Activity implements
		GetMemberTask.OnGetMembers, View.OnClickListener,
		EditWhiteListTask.OnCallBackResult, BaseViewHolder.RecyclerItemLongClickListener {
	/**
	 * Displayed rows, shared by reference with the adapter: fixed entries and non-editable members
	 * first, then editable whitelist entries.
	 */
	private ArrayList<MemberBean> mList = new ArrayList<MemberBean>();
	/**
	 * Pending changes not yet sent to the server; each bean's action says whether it is an insert
	 * or a delete. A non-empty queue means there are unsaved edits.
	 */
	private ArrayList<MemberBean> syncList = new ArrayList<MemberBean>();
	/**
	 * Account to member map from the application cache or the last successful fetch; doList reads
	 * it and editResult patches it.
	 */
	private HashMap<String, MemberBean> memberMap;
	private ContactsAdapter mAdapter;
	private AlertDialog_Message deleteDialog;
	private AlertDialog_AddPhoneNum dialog;
	private ProgressDialog mProgressDialog;
	/**
	 * Set by doList as the number of rows before the first editable entry; maxSize is 20, or the
	 * list size if that is already above 20.
	 */
	private int unWhiteSize;//非白名单用户的数量
	private int maxSize;//最大范围

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);
		initTitleBar();
		RecyclerView rvContact = (RecyclerView) findViewById(R.id.recycler_contacts);
		findViewById(R.id.btn_sync_list).setOnClickListener(this);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		rvContact.setLayoutManager(llm);
		rvContact.setItemAnimator(new DefaultItemAnimator());
		rvContact.setHasFixedSize(true);
		mAdapter = new ContactsAdapter(this);
		mAdapter.setOnItemLongClickListener(this);
		rvContact.setAdapter(mAdapter);
		// A cached map is shown at once so the list is not empty while the fetch runs; the server
		// fetch happens in every branch.
		memberMap = DemoApplication.getInstance().getMemberMap();
		if (memberMap != null) {
			if (memberMap.size() != 0) {
				doList();
				getMemberFromServer();
			} else {
				Log.e("getMemberFromServer", "memberMap.size is 0");
				getMemberFromServer();
			}
		} else {
			Log.e("getMemberFromServer", "memberMap is null");
			getMemberFromServer();
		}
	}

	/**
	 * Rebuilds mList from memberMap. Flags 0 or 2 give the first fixed row and flag 1 the second;
	 * if several beans share such a flag, the last one iterated wins. Flag 4 beans go to the
	 * whitelist when editable, otherwise to the members block; beans with any other flag are not
	 * shown. mList must be empty on entry, since rows are inserted at positions 0 and 1.
	 */
	private void doList() {
		Set<String> set = memberMap.keySet();
		Iterator<String> iter = set.iterator();
		MemberBean firBean =null, secBean =null;
		ArrayList<MemberBean> member = new ArrayList<MemberBean>();
		ArrayList<MemberBean> white = new ArrayList<MemberBean>();
		while (iter.hasNext()) {
			String key = iter.next();
			MemberBean memberBean = memberMap.get(key);
			int flag = memberBean.getFlag();
			if(flag == 0||flag == 2){
				firBean = memberBean;
			}else if(flag == 1){
				secBean = memberBean;
			}else if(flag == 4){
				boolean canEdit = memberBean.isCanEdit();
				if(canEdit){
					white.add(memberBean);
				}else
					member.add(memberBean);
			}
		}
		/*
		 * 添加手表默认的用户在正规的位置
		 */
		//判断默认用户是否在自定义白名单中,如果在白名单中就要抛弃白名单中重复的
		
		int whiteSize = white.size();
		// Drops whitelist entries whose number, normalized by MiscUtil.getNumber, matches a fixed
		// row or a member. After each removal i is set to -1, so the loop's increment restarts the
		// scan at 0 and no index goes stale after the list shifts.
		if(whiteSize !=0){
			for (int i = 0; i < white.size(); i++) {
				MemberBean whiteBean = white.get(i);
				String whiteNum = MiscUtil.getNumber(whiteBean.getAccount());
				String firNum;
				if(firBean!=null){
					firNum = MiscUtil.getNumber(firBean.getAccount());
					if(firNum.equals(whiteNum)){
						white.remove(i);
						i = -1;
						continue;
					}
				}
				if(secBean!=null){
					String secNum = MiscUtil.getNumber(secBean.getAccount());
					if(secNum.equals(whiteNum)){
						white.remove(i);
						i = -1;
						continue;
					}
				}
				int memberSize = member.size();
				if(memberSize!=0){
					for (int j = 0; j < memberSize; j++) {
						String memberNum = MiscUtil.getNumber(member.get(j).getAccount());
						if(memberNum.equals(whiteNum)){
							white.remove(i);
							i = -1;
							break;
						}
					}
				}
			}
		}
		
		// A missing fixed entry is inserted as null here, and remove(null) takes each out again.
		mList.add(0, firBean);
		mList.add(1, secBean);
		mList.addAll(2, member);
		while (mList.remove(null));
		// Count of fixed and member rows; the adapter uses it to count the whitelist rows that
		// follow.
		unWhiteSize = mList.size();
		mList.addAll(mList.size(), white);
		mList.remove(null);
		// Example: 3 fixed rows and 5 whitelist rows make 8 rows, so maxSize is 20 and the
		// adapter's limit is 20 - 3 = 17; with 25 rows maxSize becomes 25, leaving no room to add.
		if(mList.size()>20){
			maxSize = mList.size();
		}else{
			maxSize = 20;
		}
		mAdapter.setUnWhiteSize(unWhiteSize,maxSize-unWhiteSize);
		mAdapter.setList(mList);
	}

	/**
	 * The progress dialog shown here is dismissed in getMember once the task reports back.
	 */
	private void getMemberFromServer() {
		showProgressDialog("获取通讯录列表...");
		GetMemberTask task = new GetMemberTask(getBaseContext(),
				DemoApplication.deviceId);
		task.setOnGetMembers(this);
		task.execute();
	}

	private void initTitleBar() {
		TextView titler = (TextView) findViewById(R.id.titlebar_title);
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		findViewById(R.id.titlebar_add).setOnClickListener(this);
		titler.setText("手表通讯录");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			if (syncList.size() != 0) {
				showExistDialog();
			} else {
				finish();
			}
			break;
		case R.id.titlebar_add:
			int support = DemoApplication.getInstance().getDeviceSupport(
					DemoApplication.deviceId);
			// Adding needs a device support value of 1 or 3 and a list below maxSize; position -1
			// marks a new entry for the dialog.
			if (support == 1 || support == 3) {
				if (mList.size() < maxSize) {
					showEditMembersDialog("添加", null, -1);
				}else
					ToastUtil.show(getBaseContext(), "通讯录列表已满！");
			} else {
				ToastUtil.show(getBaseContext(), "您的手表不支持添加通讯录");
			}
			break;
		case R.id.btn_sync_list:
			startSyncList(true);
			break;
		default:
			break;
		}

	}

	/**
	 * Sends the whole syncList in one EditWhiteListTask, whose reply arrives in editResult. With
	 * nothing queued it only tells the user the list is current.
	 */
	private void startSyncList(boolean needProgress) {
		if (syncList.size() == 0) {
			ToastUtil.show(getBaseContext(), "当前通讯录已是最新的");
		} else {
			if(needProgress)
				showProgressDialog("同步中...");
			String pid = DemoApplication.deviceId;
			EditWhiteListTask task = new EditWhiteListTask(getBaseContext(),
					pid);
			task.setParams(syncList);
			task.setOnCallBackResult(this);
			task.execute();
		}
	}

	/**
	 * Callback from GetMemberTask. On status 200 the new map replaces memberMap and the
	 * application cache, the current account's relation is stored in preferences, and mList is
	 * cleared so doList rebuilds it from scratch. The bean for currentAccount is read with no null
	 * check.
	 */
	@Override
	public void getMember(int status, String pid, String currentAccount,
			HashMap<String, MemberBean> map) {
		if (status == 200) {
			memberMap = map;
			DemoApplication.getInstance().addReLationMap(pid, memberMap);
			MemberBean memberBean = memberMap.get(currentAccount);

			String relation = memberBean.getRelation();
			FilePreferenceStoreUtil.getInstance(getBaseContext())
					.storeUserNDevRelation(currentAccount, pid, relation);
			if(mList.size() != 0)
				mList.clear();
			doList();
		} else {
			ToastUtil.show(getBaseContext(), "列表获取失败");

		}
		dismissProgressDialog();
	}

	/**
	 * 显示编辑成员的对话框
	 * 
	 * @param posText
	 *            对话框确定按钮的文字
	 * @param bean
	 *            不为null时表示对应的修改某个成员的信息
	 * @param position
	 *            对应修改某个成员的位置
	 */
	public void showEditMembersDialog(String posText, final MemberBean bean,
			final int position) {
		dialog = new AlertDialog_AddPhoneNum(this);
		if (bean != null) {
			dialog.setTitle("修改成员信息");
			dialog.setEditTextInfo(bean.getRelation(), bean.getAccount());
		}
		dialog.setNegativeButton("取消", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setPositiveButton(posText, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String inserName = dialog.getInserName();
				String inserNum = dialog.getInserNum();
				// Checks run in order: illegal characters, empty name, then numbers shorter than 9
				// characters; only the lower length bound is enforced.
				boolean charIllegal = isCharIllegal(inserName);
				if (charIllegal) {
					ToastUtil.show(getBaseContext(), "输入包含非法字符,请重新输入");
				} else {
					if (inserName.length() == 0) {
						ToastUtil.show(getBaseContext(), "名字不能为空");
					} else {
						if (inserNum.length() < 9) {
							ToastUtil.show(getBaseContext(), "请输入9~12位的号码");
						} else {
							// Compares the input with every row; stored accounts are normalized
							// with MiscUtil.getNumber while the typed number is compared as
							// entered.
							int size = mList.size();
							for (int i = 0; i < size; i++) {
								MemberBean memberBean = mList.get(i);
								String name = memberBean.getRelation();
								String account = memberBean.getAccount();
								account = MiscUtil.getNumber(account);
								// Same number and name means the member already exists. For a new
								// entry the number alone must be unique. When editing, the edited
								// row itself is skipped; when adding, position is -1, so every
								// match counts.
								if (i!=position&&inserNum.equals(account)&&inserName.equals(name)) {
									ToastUtil.show(getBaseContext(), "该成员已存在");
									return;
								}else if(bean ==null &&inserNum.equals(account)){
									ToastUtil.show(getBaseContext(), "该号码已存在");
									return;
								}else if(i!=position&&inserName.equals(name)){
									ToastUtil.show(getBaseContext(), "名字重复了，换一个吧");
									return;
								}
							}
							// An edit that changes neither number nor name just closes the dialog,
							// so nothing is queued.
							if(bean!=null){
								if(bean.getAccount().equals(inserNum)
										&&bean.getRelation().equals(inserName)){
									dialog.dismiss();
									return;
								}
							}
							
							boolean needDelete = false;//判断重修改操作中是否需要先删除以前的项 ：改名字不需要删除
							if(bean!=null&&!bean.getAccount().equals(inserNum)){
								needDelete = true;
							}
							// The replacement is always an editable flag 4 bean queued as an
							// insert. For an edit the old bean leaves mList and the new one is
							// appended at the end; when only the name changed, no delete is queued
							// and the insert carries the new name. For an add bean is null, and
							// remove(null) leaves mList unchanged because doList removed every
							// null.
							MemberBean newBean = new MemberBean();
							newBean.setRelation(inserName);
							newBean.setAccount(inserNum);
							newBean.setCanEdit(true);//自定义的成员是可操作的
							newBean.setFlag(4);
							newBean.setAction(2);//插入操作
							
							mList.remove(bean);
							mList.add(newBean);
							
							// The old bean is queued as a delete ahead of the new bean's insert,
							// so the server sees the removal first.
							if(bean!=null&&needDelete){
								bean.setAction(1);//删除操作
								syncList.add(bean);
								Log.wtf("needDelete", "bean:"+bean.toString());
							}
							syncList.add(newBean);
							dialog.dismiss();
							mAdapter.setList(mList);
						}
					}
				}

			}
		});
	}

	/**
	 * Only editable rows offer deletion; long clicks on fixed or member rows do nothing.
	 */
	@Override
	public void onItemLongClick(View view, int position) {
		final MemberBean bean = mList.get(position);
		boolean canEdit = bean.isCanEdit();
		if (canEdit) {
			deleteDialog = new AlertDialog_Message(this);
			deleteDialog.setTitle(R.string.hint);
			deleteDialog
					.setMessage("成员(" + bean.getRelation() + ")将从通讯列表里删除！");
			deleteDialog.setNegativeButton(R.string.cancel,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							deleteDialog.dismiss();
						}
					});
			deleteDialog.setPositiveButton(R.string.delete,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// A bean still in mList that is also in syncList was queued here as an
							// insert, so deleting it only drops it from the queue; otherwise a
							// delete is queued.
							if (syncList.contains(bean)) {
								syncList.remove(bean);
							} else {
								bean.setAction(1);
								syncList.add(bean);
							}
							mList.remove(bean);
							
							// Same rule as doList: maxSize is 20 unless the list is longer.
							if(mList.size()>20)
							{
								maxSize = mList.size();
							}else
								maxSize = 20;
							mAdapter.setList(mList);
							deleteDialog.dismiss();
						}
					});
		}
	}

	/**
	 * A single ProgressDialog is reused, and its message is replaced on each call.
	 */
	private void showProgressDialog(String text) {
		if (mProgressDialog == null)
			mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(text);
		mProgressDialog.show();
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With queued changes, Back opens the confirmation instead; super is not called, so the
		// activity stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK&&syncList.size()!=0){
			showExistDialog();
			return false;
			
		}else{
			// 回调父类的onKey函数
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Callback from EditWhiteListTask. On 200 each queued bean is applied to memberMap by account,
	 * action 1 removing it and any other action putting it, then the queue is cleared and the list
	 * is fetched again. On failure syncList is kept, so a later sync resends the same changes.
	 */
	@Override
	public void editResult(int status, String resp) {
		Log.wtf("status:"+status , "resp:"+resp);
		if (status == 200) {
			int size = syncList.size();
			for (int i = 0; i < size; i++) {
				MemberBean memberBean = syncList.get(i);
				if(memberBean.getAction() == 1){
					//操作删除的
					memberMap.remove(syncList.get(i).getAccount());
				}else{
					memberMap.put(memberBean.getAccount(),memberBean );
				}
			}
			syncList.clear();
			// getMemberFromServer calls showProgressDialog again on the same dialog, so its
			// message replaces this one.
			showProgressDialog("更新通讯录列表...");
			getMemberFromServer();
		} else{
			ToastUtil.show(getBaseContext(), "同步失败");
			dismissProgressDialog();
		}	

	}

	/**
	 * Confirmation for leaving with unsynced changes: the negative button finishes the activity
	 * without syncing, the positive one starts a sync with progress.
	 */
	private void showExistDialog() {
		final AlertDialog_Message dialog = new AlertDialog_Message(this);
		dialog.setTitle(R.string.hint);
		dialog.setMessage("通讯录列表已改变，仍然不同步退出吗？");
		dialog.setNegativeButton("退出", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				dialog.dismiss();
			}
		});
		dialog.setPositiveButton("同步", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startSyncList(true);
				dialog.dismiss();
			}
		});
		
		
	}

	/**
	 * Returns true if the input holds any character outside the allowed set: the CJK range U+4E00
	 * to U+9FA5, \w (ASCII letters, digits, underscore), a few listed symbols, and the ASCII
	 * classes \p{Punct} and \p{Space}. An empty string contains no such character and returns
	 * false.
	 */
	private boolean isCharIllegal(String input) {
		Pattern pattern = Pattern
				.compile("[^\u4e00-\u9fa5\\w\u2615\u273f\u2665♫\u2708\u263b\u2605\u2600\u2614\u270c\\p{Punct}\\p{Space}]+");
		Matcher mat = pattern.matcher(input);
		return mat.find();
	}

}
