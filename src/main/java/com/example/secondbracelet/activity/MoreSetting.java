/*
 * Shows the current student's grade, birthday and head image, and opens other screens from a grid
 * of entries. On each resume, initData takes the selected device id from the application object
 * and shows the cached image file. It then runs a DownloadDevRunnable on the shared pool. That
 * result reaches mHandler as what 5, which fills the labels and starts a DownloadImageRunnable,
 * whose result comes back as what 6. When the details screen returns result code 100, a flag makes
 * the next resume skip one reload so the returned values stay on screen. Back must be pressed
 * twice within two seconds to finish the activities tracked by the application.
 */
package com.example.secondbracelet.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratro.db.Device;
import com.belratro.runnable.DownloadDevRunnable;
import com.belratro.runnable.DownloadImageRunnable;
import com.custom.util.ConstantParams;
import com.custom.util.EventHandlingPoolUtils;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.push.DemoApplication;
import com.solvefen.util.UpdateStr;
import com.solvefen.util.UpgradeManager;
import com.renletor.kidproject.ManageBabyActivity;
import com.renletor.kidproject.Member;
import com.renletor.kidproject.R;
import com.renletor.kidproject.StartAddNewDevice;
import com.renletor.kidproject.SystemSetting;
import com.renletor.kidproject.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 设置
 */
@SuppressLint("HandlerLeak")
public class MoreSetting extends Activity implements View.OnClickListener {
	/****** APP 信息 *********/
	private static final String AR_PACKAGE_NAME = "zendatro.com.cn";
	private static final String AR_LAUNCHER_ACTIVITY_NAME = "zendatro.com.cn.UnityPlayerNativeActivity";
	private ImageView ivHeadIcon;
	/**
	 * Last head image shown, either decoded from the cached file or delivered by the download;
	 * onDestroy recycles it.
	 */
	private Bitmap bitmap;
	private TextView tvGrade, tvBirthday;
	/**
	 * Device id of the current student, reread from the application object on every resume.
	 */
	private String currentPid = "";
	/**
	 * Set by onActivityResult on result code 100 so the onResume that follows skips one reload;
	 * initData clears it again.
	 */
	private boolean isOnActivityResult;
	/**
	 * Time in milliseconds of the last back press that showed the exit hint; it starts at zero, so
	 * the first press always shows the hint.
	 */
	private long firstTime; // 第一次点击时的时间

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		// Registers this screen in the application's shared list, the list that finishActivities
		// is called on after a double back press.
		DemoApplication.getInstance().activities.add(this);
		initTitleBar();
		initView();
	}

	/** 初始化标题栏 */
	private void initTitleBar() {
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		title.setText(R.string.more);
	}

	private void initView() {
		// 点击查看符合学生信息的详细按钮
		TextView tvDetails = (TextView) findViewById(R.id.tv_details);
		ivHeadIcon = (ImageView) findViewById(R.id.iv_head_icon);
		tvGrade = (TextView) findViewById(R.id.tv_baby_grade);
		tvBirthday = (TextView) findViewById(R.id.tv_baby_birthday);
		tvDetails.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvDetails.setOnClickListener(this);
		// 管理
		findViewById(R.id.ll_manager).setOnClickListener(this);
		// 学习
		findViewById(R.id.tv_study).setOnClickListener(this);
		findViewById(R.id.tv_safty_zoon).setOnClickListener(this);
		// 勋章
		findViewById(R.id.tv_award).setOnClickListener(this);
		// 步数
		findViewById(R.id.tv_run).setOnClickListener(this);
		// 群组联系人
		findViewById(R.id.tv_group).setOnClickListener(this);
		// 学生卡
		findViewById(R.id.tv_card).setOnClickListener(this);
		// 增加一个学生
		findViewById(R.id.tv_add).setOnClickListener(this);
		// 成员
		findViewById(R.id.tv_member).setOnClickListener(this);
		// 系统设置
		findViewById(R.id.tv_setting).setOnClickListener(this);
		// 版本更新
		findViewById(R.id.tv_update).setOnClickListener(this);
		// 关于我们
		findViewById(R.id.tv_about_us).setOnClickListener(this);
		// 教育之声
		findViewById(R.id.tv_edu).setOnClickListener(this);
		// 资源大厅
		findViewById(R.id.tv_res).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate refreshes the student data each time the user comes
		// back from another screen.
		initData();
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views; what 5 carries a Device as obj, and what 6 carries a bundle with an "image"
	 * parcelable.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 获取学生信息
			case 5:
				Device dev = (Device) msg.obj;
				if (dev != null) {
					// Only a non-null device updates simCode, but a null one is still passed on so
					// the labels fall back to defaults.
					DemoApplication.getInstance().simCode = dev.getSimCode();
				}
				dowloadHeadIcon(dev);
				break;

			// 下载头像
			case 6:
				bitmap = msg.getData().getParcelable("image");
				// A missing image shows the default icon and nothing is saved; only a received
				// bitmap is passed to saveBitmap.
				if (bitmap == null) {
					ivHeadIcon.setImageResource(R.drawable.icon_head);
				} else {
					ivHeadIcon.setImageBitmap(bitmap);
					EventHandlingPoolUtils.newInstance().saveBitmap(bitmap);
				}
				break;
			default:
				break;
			}
		}
	};

	private void initData() {
		currentPid = DemoApplication.getInstance().deviceId;
		// One-shot skip: the values just returned by the details screen are kept instead of being
		// replaced by a reload.
		if (isOnActivityResult) {
			isOnActivityResult = false;// 重置
		} else {
			// The cached file is shown first so an image appears before the download finishes.
			setHeadIcon(currentPid);
			DownloadDevRunnable downloadDev = new DownloadDevRunnable(this,
					mHandler, currentPid);
			downloadDev.setDataLocal(true);
			EventHandlingPoolUtils.newInstance().execute(downloadDev);
		}
	}

	/** 设置本地的头像信息 */
	private void setHeadIcon(String pid) {
		// The pid is appended directly to imagePath, so each device's image is a file named by its
		// id.
		File fileImage = new File(ConstantParams.imagePath + pid);
		FileInputStream fis;
		try {
			// With no cached file, the view keeps whatever image it already had.
			if (!fileImage.exists()) return;
			fis = new FileInputStream(fileImage);
			// decodeStream returns null for data it cannot decode, and setImageBitmap(null) then
			// clears the view.
			bitmap = BitmapFactory.decodeStream(fis);
			ivHeadIcon.setImageBitmap(bitmap);
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the labels from the device, for example grade "3" shows the manage-baby title string
	 * followed by "3", then starts the image download for that device id with its receipt; a null
	 * device resets labels and icon to defaults.
	 */
	private void dowloadHeadIcon(Device dev) {
		if (dev != null) {
			if (dev.getGrade() != null) {
				tvGrade.setText(getString(R.string.baby_title_manage_baby)
						+ dev.getGrade());
			} else {
				tvGrade.setText(getString(R.string.baby_default_grade));
			}
			if (dev.getBirthday() != null) {
				tvBirthday.setText(getString(R.string.birth_title_manage_baby)
						+ dev.getBirthday());
			} else {
				tvBirthday.setText(getString(R.string.baby_default_birthday));
			}
			DownloadImageRunnable downloadImg = new DownloadImageRunnable(
					getBaseContext(), mHandler, dev.getDevice_id());
			downloadImg.setReceipt(dev.getReceipt());
			downloadImg.setLocalData(true);
			EventHandlingPoolUtils.newInstance().execute(downloadImg);
		} else {
			tvGrade.setText(getString(R.string.baby_default_grade));
			tvBirthday.setText(getString(R.string.baby_default_birthday));
			ivHeadIcon.setImageResource(R.drawable.icon_head);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 管理家庭成员（学生）
		case R.id.ll_manager:
			openActivity(ManageBabyActivity.class);
			break;
		// 查看学生详细信息
		case R.id.tv_details:
			// Request code 101; onActivityResult checks only the result code, not this request
			// code.
			startActivityForResult(new Intent(this, BabyInfoActivity.class),
					101);
			break;
		// 安全区域
		case R.id.tv_safty_zoon:
			openActivity(SafeZoneList.class);
			break;
		// 我的奖状
		case R.id.tv_award:
			openActivity(AwardActivity.class);
			break;
		// Both entries share one placeholder toast.
		case R.id.tv_edu:
		case R.id.tv_res:
			ToastUtil.show(getBaseContext(), "栏目建设中，敬请期待");
			break;
		// 步数
		case R.id.tv_run:
			openActivity(BabyRunnerActivity.class);
			break;
		// 群组、联系人
		case R.id.tv_group:
			openActivity(ContactListActivity.class);
			break;
		// 增加一个学生
		case R.id.tv_add:
			openActivity(StartAddNewDevice.class);
			break;
		// 成员
		case R.id.tv_member:
			openActivity(Member.class);
			break;
		// 系统设置
		case R.id.tv_setting:
			openActivity(SystemSetting.class);
			break;
		case R.id.tv_update:
			updateMYAPP();
			break;
		// 关于我们
		case R.id.tv_about_us:
			openActivity(AboutUsActivity.class);
			break;
		}
	}

	@SuppressWarnings("unused")
	private void showDownloadDialog() {
		AlertDialog_Message dialog = new AlertDialog_Message(MoreSetting.this);
		dialog.setTitle("下载提示");
		dialog.setMessage("检测到您的手机未安装“AR奇幻卡”应用，是否下载？");
		dialog.setNegativeButton("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setPositiveButton("下载", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String actionUrl = "http://www.ar-vendor.example/download/AR card.apk";

				if (actionUrl.endsWith(".apk") == false) {
					return;
				} else {
					Uri uri = Uri.parse(actionUrl); // 要下载的链接
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Opens the market URI formed by APP_MARKET_URI plus this package name; if no app can handle
	 * it, startActivity throws ActivityNotFoundException and, unless the screen is finishing,
	 * UpgradeManager.autoUpgrade runs instead.
	 */
	private void updateMYAPP() {
		String appPackageName = getPackageName(); // 当前程序的包名
		try {
			String url = ConstantParams.APP_MARKET_URI + appPackageName;
			Uri uri = Uri.parse(url);
			// 打开应用市场的Intent
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(marketIntent);
		} catch (ActivityNotFoundException anfe) {
			if (!this.isFinishing()) {
				ToastUtil.show(this, "后台检测中");
				UpgradeManager.autoUpgrade(this, UpdateStr.start().uri, null);
			}
		}
	}

	/** 打开activity */
	private void openActivity(Class<?> cl) {
		Intent intent = new Intent(MoreSetting.this, cl);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// recycle frees the pixel memory, after which this bitmap can no longer be drawn.
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 100 carries the new "grade" and "birthday" extras; the cached image file is
		// reread because the details screen may have changed it.
		if (resultCode == 100) {
			isOnActivityResult = true;
			String grade = data.getStringExtra("grade");
			String birthdy = data.getStringExtra("birthday");
			setHeadIcon(currentPid);
			tvGrade.setText(getString(R.string.baby_title_manage_baby) + grade);
			tvBirthday.setText(getString(R.string.birth_title_manage_baby)
					+ birthdy);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// 监听返回键
		case KeyEvent.KEYCODE_BACK:
			// 按两次返回键退出界面
			long secondTime = System.currentTimeMillis();
			// Presses at 10000 and 11500 ms differ by 1500, which is not over 2000, so everything
			// is finished; presses at 10000 and 13000 differ by 3000, so the hint shows again and
			// firstTime moves to 13000.
			if (secondTime - firstTime > 2000) {
				ToastUtil.show(this, "再按一次退出程序");
				firstTime = secondTime;
				return true;
			} else {
				// After finishing, break falls through to super.onKeyDown, so the back press is
				// also handled by the default behavior.
				DemoApplication.getInstance().finishActivities();
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
