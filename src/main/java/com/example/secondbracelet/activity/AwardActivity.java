/*
 * Hosts the award screen. It picks one of two fragments in onCreate and forwards the total, the
 * award text and add calls to whichever one was picked. AwardAnHuiTelFragment is used when
 * PidJudgeUtils marks the current device id as AnHui or when the current profile's cmd is 0;
 * otherwise AwardNormalFragment is used. The back icon and the back key both go through the AnHui
 * fragment's finish when that fragment is shown, and close the activity directly otherwise.
 */
package com.example.secondbracelet.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.custom.util.PidJudgeUtils;
import com.custom.util.ProfileBean;
import com.example.push.DemoApplication;
import com.example.secondbracelet.fragment.AwardAnHuiTelFragment;
import com.example.secondbracelet.fragment.AwardNormalFragment;
import com.r0adkll.slidr.Slidr;
import com.renletor.kidproject.ToastUtil;

public class AwardActivity extends FragmentActivity{
	/**
	 * Chosen once in onCreate, or the restored one when the activity is recreated. Every accessor
	 * below dispatches on its runtime type.
	 */
	Fragment fragment = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.renletor.kidproject.R.layout.activity_award);
		Slidr.attach(this,0,0);
		initTittle();
		FragmentManager fm = getSupportFragmentManager();
		if(savedInstanceState != null){// 重建时已恢复原来的页面，不再添加
			// The fragment manager has already restored the earlier fragment into layout_fragment,
			// so it is only looked up to keep the field in step.
			fragment = fm.findFragmentById(com.renletor.kidproject.R.id.layout_fragment);
			return;
		}
		FragmentTransaction ft = fm.beginTransaction();
		boolean isAnhui = PidJudgeUtils.isAnHuiTel(DemoApplication.deviceId);
		ProfileBean currProfile = DemoApplication.getInstance().getCurrProfile();
		// With no current profile cmd stays 1, so only the device id check can pick the AnHui
		// page; for example, a null profile and a non-AnHui id give AwardNormalFragment.
		int profi_cmd = 1;
		if(currProfile != null){
			profi_cmd = currProfile.getCmd();
		}
		if(isAnhui || profi_cmd == 0){//安徽电信或 cmd 为 0 时使用安徽页面
			fragment = new AwardAnHuiTelFragment();
		}else{
			fragment = new AwardNormalFragment();
		}
		ft.add(com.renletor.kidproject.R.id.layout_fragment, fragment);
		ft.commit();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any toast still showing through ToastUtil when the screen goes away.
		ToastUtil.cancelToast();
	}
	private void initTittle(){
		View layoutTitleBar = findViewById(com.renletor.kidproject.R.id.titleBar_award);
	    TextView tvTitleBarTitle = (TextView) layoutTitleBar.findViewById(com.renletor.kidproject.R.id.titlebar_title);
	    ImageView ivTitleBack = (ImageView) layoutTitleBar.findViewById(com.renletor.kidproject.R.id.titlebar_back);
		tvTitleBarTitle.setText(com.renletor.kidproject.R.string.award);
		ivTitleBack.setImageResource(com.renletor.kidproject.R.drawable.icon_back);
		ivTitleBack.setVisibility(View.VISIBLE);
		ivTitleBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(fragment instanceof AwardAnHuiTelFragment){
					((AwardAnHuiTelFragment)fragment).finish();
				}else{
					finish();
				}
			}
		});
	}
	/**
	 * Each forwarder expects fragment to be one of the two types picked in onCreate, and anything
	 * that is not AwardNormalFragment is cast to AwardAnHuiTelFragment.
	 */
	public void setTotal(int total){
		if(fragment instanceof AwardNormalFragment){
			((AwardNormalFragment)fragment).once_total = total;
		}else{
			((AwardAnHuiTelFragment)fragment).once_total = total;
		}
	}
	public void setAwardStr(String str){
		if(fragment instanceof AwardNormalFragment){
			((AwardNormalFragment)fragment).once_award = str;
		}else{
			((AwardAnHuiTelFragment)fragment).once_award = str;
		}
	}
	public int getTotal(){
		return fragment instanceof AwardNormalFragment ? ((AwardNormalFragment)fragment).once_total:((AwardAnHuiTelFragment)fragment).once_total;
	}
	public String getAwardStr(){
		return fragment instanceof AwardNormalFragment ? ((AwardNormalFragment)fragment).once_award : ((AwardAnHuiTelFragment)fragment).once_award ;
	}
	public void AddAwardAndNum(int number,String award){
		if(fragment instanceof AwardNormalFragment){
			((AwardNormalFragment)fragment).addAwardAndNum(number,award);
		}else{
			((AwardAnHuiTelFragment)fragment).addAwardAndNum(number,award);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(fragment instanceof AwardAnHuiTelFragment){
				((AwardAnHuiTelFragment)fragment).finish();
			}else{
				finish();
			}
			// super is not called for the back key, so only the routing above runs for it.
			return false;
		} else
			return super.onKeyDown(keyCode, event);
	};
}
