/*
 * Binds MemberBean rows to item_contact views for the contact list and, when itemViewType is 1,
 * for an invitation list. The list is held by reference, so the caller changes its own list and
 * calls setList again to refresh. Editable rows get an action button that calls back into the
 * hosting activity, and the first editable row carries a group header with a count.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.custom.util.MemberBean;
import com.example.secondbracelet.fragment.BaseViewHolder;
import com.zendatro.oauth.MiscUtil;
import com.renletor.kidproject.Member;
import com.renletor.kidproject.R;

import java.util.ArrayList;

public class ContactsAdapter extends
		RecyclerView.Adapter<ContactsViewHolder> {
	/**
	 * The same list object the caller passed to setList, so changes made by the caller show after
	 * the next notify.
	 */
	private ArrayList<MemberBean> mList;
	private BaseViewHolder.RecyclerItemLongClickListener mClickLongListener;
	private Activity activity;
	/**
	 * Rows before the first editable one, and the upper bound shown in the header; both come from
	 * setUnWhiteSize.
	 */
	private int unWhiteSize;
	private int limit;
	/**
	 * 0 for the contact list layout, 1 for the invitation list; it changes labels, button text and
	 * the header title.
	 */
	private int itemViewType = 0;
	
	public ContactsAdapter(Activity activity){
		this.activity  =activity;
	}

	public void setList(ArrayList<MemberBean> list) {
		mList = list;
		notifyDataSetChanged();
	}
	
	public void setUnWhiteSize(int unWhiteSize,int limit) {
		this.limit = limit;
		this.unWhiteSize = unWhiteSize;
	}

	@Override
	public int getItemCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public void onBindViewHolder(ContactsViewHolder vh, final int position) {
		MemberBean bean = mList.get(position);
		String relation = bean.getRelation();
		boolean canEdit = bean.isCanEdit();
		String account = bean.getAccount();
		int flag = bean.getFlag();
		// The avatar is chosen by characters in the relation text, with the father match checked
		// before the mother match.
		if (relation.contains("爸") || relation.contains("爹")) {
			vh.ivHeadImg.setImageResource(R.drawable.icon_dad);
		} else if (relation.contains("妈") || relation.contains("娘")) {
			vh.ivHeadImg.setImageResource(R.drawable.icon_mon);
		} else {
			vh.ivHeadImg.setImageResource(R.drawable.icon_default_relation);
		}
		Log.e("position:" + position, "relation:" + relation + " flag:" + flag);
		if(itemViewType == 1){//邀请列表用的Adapter布局
			if(flag == 0){
				relation = "我("+relation+")";
			}else if(flag ==2){
				relation = "我("+relation+")主帐号";
			}else if(flag ==1){
				relation = "主帐号("+relation+")";
			}
		}else{
			if(flag == 0||flag == 2){
				relation = "(我)"+relation;
			}
		}
				
		vh.tvName.setText(relation);
		account = MiscUtil.getNumber(account);
		if(itemViewType == 0){
			account = "电话:"+account;
			vh.tvEdit.setText(com.renletor.kidproject.R.string.edit);
		}else
			vh.tvEdit.setText(com.renletor.kidproject.R.string.delete);
			
		vh.tvGroup.setVisibility(View.GONE);
		vh.tvPhoneNum.setText(account);
		if (canEdit) {
			// The group header goes on the first editable row, which may be the list's first row.
			// This relies on every non-editable row coming before the editable ones.
			if(position == 0 || !mList.get(position-1).isCanEdit()){//对于可编辑的，他是在可编辑的头一个
				vh.tvGroup.setVisibility(View.VISIBLE);
				String groupTitle = "自定义白名单";
				if(itemViewType == 1){//邀请列表用的Adapter布局
					groupTitle = "邀请列表";
				}
				// The header count is the number of editable rows: 8 rows with unWhiteSize 3 and
				// limit 17 read (5/17).
				vh.tvGroup.setText(groupTitle+"("+(mList.size()-unWhiteSize)+"/"+limit+")");
			}
			vh.tvEdit.setVisibility(View.VISIBLE);
			doEdite(position, vh.tvEdit);
			vh.layoutItem.setBackgroundResource(R.drawable.bg_item_1);
		}else{
			vh.tvEdit.setVisibility(View.GONE);
			vh.layoutItem.setBackgroundResource(R.drawable.bg_item_1_nomal);
		}
	}

	/**
	 * The listener keeps the position from bind time and looks the row up when clicked. The host
	 * decides the action: ContactListActivity opens its edit dialog, Member its delete dialog.
	 */
	private void doEdite(final int position, TextView tvEdit) {
		tvEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MemberBean memberBean = mList.get(position);
				if(activity instanceof ContactListActivity)
					((ContactListActivity)activity).showEditMembersDialog("修改", memberBean, position);
				if(activity instanceof Member)
					((Member)activity).showDeletInvitatesDialog(memberBean, position);
			}
		});
		
	}

	@Override
	public ContactsViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {

		Context context = vg.getContext();
		View view = LayoutInflater.from(context).inflate(R.layout.item_contact,
				vg, false);
		// No click listener is passed; holders get the long-click listener current at creation, so
		// setOnItemLongClickListener has to come before the adapter creates views.
		return new ContactsViewHolder(view, null,
				mClickLongListener);
	}

	public void setOnItemLongClickListener(BaseViewHolder.RecyclerItemLongClickListener l) {
		this.mClickLongListener = l;
	}
	
	public void setItemViewType(int itemViewType){
		this.itemViewType = itemViewType;
	}
}
