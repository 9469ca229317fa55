/*
 * Holds the views of one item_contact row so ContactsAdapter can bind them without repeated
 * lookups, and hands the click and long-click listeners to BaseViewHolder.
 */
package com.example.secondbracelet.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.secondbracelet.fragment.BaseViewHolder;
import com.renletor.kidproject.R;

public class ContactsViewHolder extends BaseViewHolder {

	/**
	 * Section header text, shown only on the first editable row; tvEdit is the per-row action
	 * button.
	 */
	public TextView tvGroup;
	public LinearLayout layoutItem;
	public ImageView ivHeadImg;
	public TextView tvName;
	public TextView tvPhoneNum;
	public TextView tvEdit;
	
	public ContactsViewHolder(View v, RecyclerItemClickListener clickListener,
			RecyclerItemLongClickListener longClickListener) {
		super(v, clickListener, longClickListener);
		
		tvGroup = (TextView) v.findViewById(R.id.tv_group);
		layoutItem = (LinearLayout) v.findViewById(R.id.layout_item);
		ivHeadImg = (ImageView) v.findViewById(R.id.iv_head_img);
		tvName = (TextView) v.findViewById(R.id.tv_name);
		tvPhoneNum = (TextView) v.findViewById(R.id.tv_phone_num);
		tvEdit = (TextView) v.findViewById(R.id.tv_edit);
	}

}
