package com.renletor.kidproject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.HttpUtils;
import com.example.customerAlertDialog.DialogAtyRelation;
import com.example.push.DemoApplication;
import com.example.secondbracelet.activity.InteractiveBabyActivity;
import com.example.secondbracelet.activity.MainPage;
import com.zendatro.API.CSSResult;

import java.util.HashMap;

/**
 * Sets this account's relation to the child right after binding or following a watch (extras
 * "simcode", "hadBond", "account" = the admin when following), then opens the main page.
 */
public class Activity_baby_RelationShip extends Activity implements View.OnClickListener {

	/** Receives a relation the user typed (DialogAtyRelation). */
	public interface BabyRelationInterface {
		void onRelationSet(String relation);
	}

	private CheckBox cbRelationFather;
	private CheckBox cbRelationMother;
	private ProgressDialog mProgressDialog;
	private String relation;
	private String username;
	private String devId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_baby_relationship);
		findViewById(R.id.complete).setOnClickListener(this);
		findViewById(R.id.btn_baby_father).setOnClickListener(this);
		findViewById(R.id.baby_mother_btn).setOnClickListener(this);
		cbRelationFather = (CheckBox) findViewById(R.id.cb_relation_father);
		cbRelationMother = (CheckBox) findViewById(R.id.cb_relation_mother);
		cbRelationFather.setClickable(false);
		cbRelationMother.setClickable(false);

		View titleBar = findViewById(R.id.titleBar_manage);
		TextView title = (TextView) titleBar.findViewById(R.id.titlebar_title);
		ImageView back = (ImageView) titleBar.findViewById(R.id.titlebar_back);
		title.setText("设置与宝贝的关系");
		back.setImageResource(R.drawable.icon_back);
		back.setOnClickListener(this);

		username = FilePreferenceStoreUtil.getInstance(this).getUsername();
		devId = DemoApplication.deviceId;
		Intent intent = getIntent();
		String simCode = intent.getStringExtra("simcode");
		if (simCode != null && !"".equals(simCode)) {
			DemoApplication.simCode = simCode;
			FilePreferenceStoreUtil.getInstance(this).StoreDeviceSimCode(devId, simCode);
		}
		// A watch already bound or followed may have a relation stored.
		if (intent.getStringExtra("hadBond") != null) {
			String stored = FilePreferenceStoreUtil.getInstance(this)
					.getUserNDevRelation(username, devId, "");
			cbRelationFather.setChecked("爸爸".equals(stored));
			cbRelationMother.setChecked("妈妈".equals(stored));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
		ToastUtil.cancelToast();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			// The watch is bound already; leaving goes on to the main page.
			toMainPage();
			break;
		case R.id.complete:
			new DialogAtyRelation(this, bRInterface).show();
			break;
		case R.id.btn_baby_father:
			cbRelationMother.setChecked(false);
			cbRelationFather.setChecked(true);
			setRelationShip("爸爸");
			break;
		case R.id.baby_mother_btn:
			cbRelationFather.setChecked(false);
			cbRelationMother.setChecked(true);
			setRelationShip("妈妈");
			break;
		}
	}

	BabyRelationInterface bRInterface = new BabyRelationInterface() {
		@Override
		public void onRelationSet(String relation) {
			setRelationShip(relation);
		}
	};

	private void setRelationShip(String relationShip) {
		if (relationShip.length() > 10) {
			ToastUtil.show(this, "您输入的关系太长了，请重输！");
			return;
		}
		relation = relationShip;
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在设置您与宝贝的关系...");
		mProgressDialog.show();
		EventHandlingPoolUtils.newInstance().execute(runnableUploadAlias);
	}

	/** Sends the relation off the main thread; 3 on success, 4 on failure. */
	Runnable runnableUploadAlias = new Runnable() {
		@Override
		public void run() {
			HashMap<String, String> dict = new HashMap<String, String>();
			dict.put("id", devId);
			dict.put("alias", relation);
			CSSResult<Integer, String> sendAlias = HttpUtils.newInstance(getBaseContext()).sendAlias(dict);
			if (sendAlias.getStatus().intValue() == 200) {
				InteractiveBabyActivity.needReFresh = true;
				DemoApplication.getInstance().setRelation(devId, relation, -1);
				FilePreferenceStoreUtil.getInstance(getBaseContext()).storeUserNDevRelation(username, devId, relation);
				mHandler.sendEmptyMessage(3);
			} else {
				mHandler.sendEmptyMessage(4);
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgressDialog.dismiss();
			if (msg.what == 3) {
				toMainPage();
			} else {
				ToastUtil.show(getBaseContext(), "信息设置失败！请重试...");
			}
		}
	};

	private void toMainPage() {
		Intent intent = new Intent(this, MainPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
