/*
 * Sets or removes a pattern lock drawn on a LocusPassWordView; the "isChecked" extra chooses
 * which, and its absence means set. Setting needs the same pattern of at least four points drawn
 * twice. On a match it saves the pattern with resetPassWord, sets the per-user flag in the "key"
 * preferences to true and returns result 19. Removing verifies the pattern, clears that flag and
 * returns 18; the fifth wrong try also returns 18, but with "clearsec" true. The count field is
 * shared by both listeners: it tracks the entry phase while setting and the number of tries while
 * removing.
 */
package com.renletor.kidproject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.custom.util.LocusPassWordView;
import com.example.welcome.SharedConfig;

public class LokerSettingActivity extends Activity {
	
	
	private LocusPassWordView mLpw;
    /**
     * Holds the first drawing while the activity waits for the confirming one.
     */
    private String pw = "";
    /**
     * While setting, an odd count means the next drawing is a first entry and an even count means
     * it is the confirmation. While removing, count is the number of the current try.
     */
    private int count = 1;
    private TextView login_toast;
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ToastUtil.cancelToast();
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fragment_loker);
        count=1;
        initUI();
        // A missing extra defaults to true, so this screen sets a pattern unless told otherwise.
        boolean ischeck = getIntent().getBooleanExtra("isChecked", true);
        if(ischeck){
        	//设置图案
        	login_toast.setText("设置手势密码");
        	mLpw.setOnCompleteListener(mSetPatternListener);
        }else{
        	//关闭图案
        	login_toast.setText("请输入正确的手势密码");
        	mLpw.setOnCompleteListener(mClosePatternListener);
        }
    }

    private void closePassWord(){
        // The preference key is the username plus "key", the same key mSetPatternListener sets to
        // true. A null username yields "nullkey".
        String  username = new SharedConfig(this).GetConfig().getString("UserI", null);
        SharedPreferences preferences = getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(username + "key",false);
        editor.commit();
    }
    private void initUI() {
    	((View) findViewById(R.id.key_layout_point)).
    	setVisibility(View.GONE);
    	login_toast = (TextView) findViewById(R.id.login_toast);
        mLpw = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
    }
    
    private LocusPassWordView.OnCompleteListener mSetPatternListener = new LocusPassWordView.OnCompleteListener() {

        @Override
        public void onComplete(String password) {
        	// A too-short drawing resets count to 1, so even a short confirmation sends the user
        	// back to drawing a new first pattern.
        	if(password.length()<4){
        		ToastUtil.show(LokerSettingActivity.this, "密码至少四个点");
        		count=1;
        		mLpw.clearPassword();
        		return;
        	}
            // Trace: count 1 stores the drawing in pw and becomes 2, and the next valid drawing
            // (count 2) falls through to the comparison.
            if (count %2 != 0) {
                pw = password;
                ToastUtil.show(LokerSettingActivity.this,"请再次确认您的图形");
                mLpw.clearPassword();
                count++;
                return;
            }
            if (pw.equals(password)) {
            	count=1;
                String  username = new SharedConfig(LokerSettingActivity.this).
                		GetConfig().getString("UserI", null);
                // username may be null here; the flag below then uses the same "nullkey" key that
                // closePassWord clears.
                mLpw.resetPassWord(password,username);
                SharedPreferences preferences = 
                		getSharedPreferences("key", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(username + "key",true);
                editor.commit();
                ToastUtil.show(LokerSettingActivity.this,"图形锁已开启");
                Intent intent = new Intent();
                intent.putExtra("setsec", true);
                // Result 19 with "setsec" true tells the caller the lock is now on.
                setResult(19, intent);
                finish();
            } else {
            	// On a mismatch, both count and pw are reset, so the next drawing is taken as a
            	// new first entry.
            	count=1;
            	ToastUtil.show(LokerSettingActivity.this,"两次密码不同");
                mLpw.clearPassword();
                pw = "";
            }
        }
    };
    private LocusPassWordView.OnCompleteListener mClosePatternListener = new LocusPassWordView.OnCompleteListener() {
        @Override
        public void onComplete(String mPassword) {
        	if(mLpw.verifyPassword(mPassword)){
        		closePassWord();
  				ToastUtil.show(LokerSettingActivity.this, "图形锁已关闭");
        		Intent intent = new Intent();
        		intent.putExtra("clearsec", false);
                setResult(18, intent);
        		finish();
        	}else{
        		// count starts at 1 and goes up on each wrong try while it is below 5. Trace:
        		// tries one to four raise it to 5, so the fifth wrong try in a row ends the
        		// screen.
        		if(count<5){
        			ToastUtil.show(getBaseContext(), "输入图形锁错误");
					mLpw.markError();
    				mLpw.clearPassword();
    				count++;
        		}else{
        			ToastUtil.show(getBaseContext(), "连续5次错误，关闭图形锁失败");
    				mLpw.setClickable(false);
    				Intent intent = new Intent();
    				// Success and failure both return 18, so the caller tells them apart only by
    				// "clearsec" (false on success, true here).
    				intent.putExtra("clearsec", true);
    		        setResult(18, intent);
    				finish();
        		}
        	}
        }
    };

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Log.e("onKeyDown", "onKeyDown");
			// Result 20 marks leaving by the back key; it is set before the default key handling
			// runs.
			setResult(20);
		}
		return super.onKeyDown(keyCode, event);
	}
	

}
