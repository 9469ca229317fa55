/*
 * Loads the current watch's record from the local store, or, when there is none, has a background
 * download post it back to mHandler as message 5, then fills the name, grade and birthday fields.
 * Saving runs an upload on the shared event pool, and its outcome also arrives on mHandler: 1
 * finishes with the result and 2 shows a failure toast. Both paths meet in the device field, which
 * the download sets and the save reads. The handler is created with the activity on the main
 * thread, so every view update happens there.
 */
package com.example.secondbracelet.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratro.db.Device;
import com.belratro.runnable.DownloadDevRunnable;
import com.belratro.runnable.UploadDevInfoRunnable;
import com.custom.util.EventHandlingPoolUtils;
import com.example.push.DemoApplication;
import com.renletor.kidproject.R;
import com.renletor.kidproject.ToastUtil;

import java.util.Calendar;

/**
 * The current watch's name, grade and birthday, edited and saved to the server and device_table.
 * A save returns result 100 with "grade" and "birthday".
 */
@SuppressLint("HandlerLeak")
public class BabyInfoActivity extends Activity implements View.OnClickListener {
	private EditText etName, etGrade, etBirthday;
	/**
	 * Captured once in onCreate from the app-wide current device, so a later change of that device
	 * does not redirect this screen's save.
	 */
	private String pid;
	/** What is known of the watch; its other fields are kept on save. */
	private Device device;

	/**
	 * A handler made with no looper binds to the thread that creates the activity, the main
	 * thread, so the runnables' replies may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 服务器上的学生信息
			case 5:
				// Filling device here means a later save copies the downloaded SIM, QR code,
				// receipt, admin and mode instead of leaving them unset.
				device = (Device) msg.obj;
				showDevice();
				break;
			// 保存成功
			case 1:
				Intent intent = new Intent();
				intent.putExtra("grade", etGrade.getText().toString().trim());
				intent.putExtra("birthday", etBirthday.getText().toString());
				// setResult must come before finish for the caller to receive code 100 and the
				// extras.
				setResult(100, intent);
				finish();
				break;
			case 2:
				ToastUtil.show(BabyInfoActivity.this, getString(R.string.more_baby_info_save_fail));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baby_info);
		View titleBar = findViewById(R.id.titleBar_baby_info);
		((TextView) titleBar.findViewById(R.id.titlebar_title)).setText(R.string.more_baby_info);
		ImageView back = (ImageView) titleBar.findViewById(R.id.titlebar_back);
		back.setOnClickListener(this);
		etName = (EditText) findViewById(R.id.et_baby_name);
		etGrade = (EditText) findViewById(R.id.et_baby_grade);
		etBirthday = (EditText) findViewById(R.id.et_baby_birthday);
		etBirthday.setOnClickListener(this);
		findViewById(R.id.btn_baby_save).setOnClickListener(this);

		pid = DemoApplication.deviceId;
		// A local hit shows the fields at once; a miss leaves device null until message 5 arrives,
		// and a save made before then sends only the three edited fields.
		device = Device.query(this, pid);
		if (device != null) {
			showDevice();
		} else {
			// 本地没有，从服务器获取
			DownloadDevRunnable download = new DownloadDevRunnable(this, mHandler, pid);
			download.setDataLocal(false);
			EventHandlingPoolUtils.newInstance().execute(download);
		}
	}

	private void showDevice() {
		etName.setText(device.getNameOfKid());
		etGrade.setText(device.getGrade());
		etBirthday.setText(device.getBirthday());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.et_baby_birthday:
			pickBirthday();
			break;
		case R.id.btn_baby_save:
			save();
			break;
		}
	}

	private void pickBirthday() {
		// The picker opens on today's date, not on the stored birthday.
		Calendar c = Calendar.getInstance();
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months are zero-based, hence month + 1; month 0 and day 5 are padded
				// to 01 and 05 by the format.
				etBirthday.setText(String.format("%04d-%02d-%02d", year, month + 1, day));
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	/** Builds the device with the changed fields and uploads it; the answer comes as what 1 or 2. */
	private void save() {
		Device.Builder builder = new Device.Builder(getApplicationContext(), pid)
				.nameOfKid(etName.getText().toString().trim())
				.grade(etGrade.getText().toString().trim())
				.birthday(etBirthday.getText().toString());
		// Only a known device can supply the other fields; device == null is passed to the upload,
		// so it is told whether the watch had no record here.
		if (device != null) {
			builder.simCode(device.getSimCode()).qrCode(device.getQrCode())
					.receipt(device.getReceipt()).admin(device.getAdmin())
					.modeType(device.getModeType());
		}
		EventHandlingPoolUtils.newInstance().execute(new UploadDevInfoRunnable(
				getApplicationContext(), builder.build(), device == null, mHandler));
	}
}
