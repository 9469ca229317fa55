/*
 * Lets the user set their relation to the current device's child, either by ticking a father or
 * mother box or by typing a custom relation in a dialog. A chosen relation goes through a length
 * check and is then uploaded on the event pool. On success it is also cached in the application
 * and the preference store, and the screen closes. A stored relation is shown by pre-checking the
 * matching box without uploading it again.
 */
package com.renletor.kidproject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.HttpUtils;
import com.example.customerAlertDialog.DialogAtyRelation;
import com.example.push.DemoApplication;
import com.example.secondbracelet.activity.InteractiveBabyActivity;
import com.example.welcome.SharedConfig;
import com.zendatro.API.CSSResult;
import com.r0adkll.slidr.Slidr;

import java.util.HashMap;

public class Activity_ManageBaby_RelationShip extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{

	private CheckBox cbRelationFather;
	private CheckBox cbRelationMother;
	private ProgressDialog mProgressDialog;
	/**
	 * Set just before a stored relation pre-checks a box, so the check event this causes is
	 * skipped instead of uploaded; that event clears the flag again.
	 */
	private boolean checkingRelationShip;
	private String relation;
	private String username;
	private String devId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_baby_relationship);
		Slidr.attach(this, 0, 0);
		findViewById(R.id.complete).setOnClickListener(this);
		findViewById(R.id.btn_baby_father).setOnClickListener(this);
		findViewById(R.id.baby_mother_btn).setOnClickListener(this);
		cbRelationFather = (CheckBox) findViewById(R.id.cb_relation_father);
		cbRelationMother = (CheckBox) findViewById(R.id.cb_relation_mother);
		cbRelationFather.setOnCheckedChangeListener(this);
		cbRelationMother.setOnCheckedChangeListener(this);
		cbRelationFather.setClickable(false);
		cbRelationMother.setClickable(false);
		
		initTitle();
		checkRelationShip();
	}

	private void initTitle() {
		View titleBar = findViewById(R.id.titleBar_manage);
		TextView title = (TextView) titleBar.findViewById(R.id.titlebar_title);
		ImageView back = (ImageView) titleBar.findViewById(R.id.titlebar_back);
		title.setText("设置与宝贝的关系");
		back.setImageResource(R.drawable.icon_back);
		back.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the dialog and drops pending results; a result posted later is ignored by the
		// handler, so it does not dismiss the dialog or finish after the activity is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		ToastUtil.cancelToast();
	}

	private void checkRelationShip() {
		username = new SharedConfig(Activity_ManageBaby_RelationShip.this).GetConfig().getString("UserI", null);
		devId = DemoApplication.getInstance().deviceId;
		// Falls back to the R.string.elder text when nothing is stored; only the exact values 爸爸
		// and 妈妈 pre-check a box, so a custom or default relation leaves both boxes unchecked.
		String nDevRelation = FilePreferenceStoreUtil.getInstance(this).getUserNDevRelation(username, devId,getString(R.string.elder));
		if(nDevRelation.equals("爸爸")){
			checkingRelationShip = true;
			cbRelationFather.setChecked(true);
		}else if(nDevRelation.equals("妈妈")){
			checkingRelationShip = true;
			cbRelationMother.setChecked(true);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.complete:
			new DialogAtyRelation(this,bRInterface).show();
			break;
		case R.id.titlebar_back:		
			this.finish();
			break;	
		case R.id.baby_mother_btn:
			// Clearing both boxes first makes the pair act like radio buttons. The unchecked
			// events upload nothing, and the following check uploads the choice even when that box
			// was already checked.
			uncheckCB();
			cbRelationMother.setChecked(true);
			break;
		case R.id.btn_baby_father:
			uncheckCB();
			cbRelationFather.setChecked(true);
			break;
		}
	}

	private void uncheckCB() {
		cbRelationFather.setChecked(false);
		cbRelationMother.setChecked(false);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(checkingRelationShip){
			checkingRelationShip = false;
			return;
		}
		// Unchecking never uploads; the box is already in the new state, so setting it again
		// changes nothing.
		if(!isChecked){
			buttonView.setChecked(isChecked);
			return;
		}
		switch (buttonView.getId()) {
		case R.id.cb_relation_father:
			relationShip("爸爸");
			break;
		case R.id.cb_relation_mother:			
			relationShip("妈妈");
			break;

		}
		
	}
	
	/**
	 * Callback for DialogAtyRelation: the typed text takes the same path as a box choice, but the
	 * boxes are not updated to match it.
	 */
	Activity_baby_RelationShip.BabyRelationInterface bRInterface = new Activity_baby_RelationShip.BabyRelationInterface() {
		
		@Override
		public void onRelationSet(String relation) {			
			relationShip(relation);
		}
	};
	
	private void relationShip(String relationShip) {
		this.relation = relationShip;
		/**
		 * 设置与宝贝的关系
		 */
		setRelationShip();	
	}

	private void setRelationShip() {
		// More than 10 characters is refused before any dialog or network call. An 11-character
		// relation only shows the toast; 10 characters still upload.
		if(relation.length()>10)
		{
		ToastUtil.show(this, "您输入的关系太长了，请重输！");
		}
		else
		{	
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在设置您与宝贝的关系...");
		mProgressDialog.show();
		
		// runnableUploadAlias reads the relation field on the pool thread, so the field must be
		// set before this call, as relationShip does.
		EventHandlingPoolUtils.newInstance().execute(runnableUploadAlias);
		}
	}
	
	Runnable runnableUploadAlias = new Runnable() {
		
		@Override
		public void run() {
			HashMap<String, String> dict = new HashMap<String, String>();
			dict.put("id", devId);
			dict.put("alias", relation);
			CSSResult<Integer, String> sendAlias = HttpUtils.newInstance(Activity_ManageBaby_RelationShip.this.getBaseContext()).sendAlias(dict);
			// On status 200 the close message is posted first. The refresh flag of
			// InteractiveBabyActivity is then set, and the relation is saved in DemoApplication
			// for its device id and in the preference store for username and devId. Any other
			// status only posts message 4.
			if(sendAlias.getStatus().intValue() == 200){
				
				mHandler.sendEmptyMessage(3);
				InteractiveBabyActivity.needReFresh = true;
				DemoApplication.getInstance().setRelation(DemoApplication.getInstance().deviceId, relation, -1);
				FilePreferenceStoreUtil.getInstance(Activity_ManageBaby_RelationShip.this).storeUserNDevRelation(username, devId, relation);
			}else{
				mHandler.sendEmptyMessage(4);
			}
		}
	};
	
	/**
	 * Message 3 closes the dialog and the screen. Message 4 shows an error and keeps the screen
	 * open for a retry. Neither is handled once the screen is destroyed.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (isDestroyed())
				return;
			switch (msg.what) {
			case 3:
				mProgressDialog.dismiss();
				Activity_ManageBaby_RelationShip.this.finish();
				break;
			case 4:
				ToastUtil.show(getBaseContext(), "信息设置失败！请重试...");
				mProgressDialog.dismiss();
				break;
			}
		};
	};
}
