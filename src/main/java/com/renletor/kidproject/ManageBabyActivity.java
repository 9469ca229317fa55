/*
 * Shows and edits the settings of the watch whose id is in DemoApplication.deviceId. These
 * settings are the guardian relation label, a barcode dialog, remote power-off, watch volume, the
 * 12/24-hour time format, and unbinding or unfollowing. onCreate starts two jobs on the shared
 * pool, a family-member download that answers mHandler with message 8 and a device download that
 * is given mHandler, whose case 5 takes a Device; the progress dialog closes once both flags are
 * set. Commands go over HTTP, or by SMS when the profile's cmd is 0, and SMS results return
 * through sendSmsResult, with sendTag naming the pending command. Unbind and unfollow results
 * reach mHandler as message 7, which clears local device data and finishes the screen.
 */
package com.renletor.kidproject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratro.db.BabyRunDBManager;
import com.belratro.db.Device;
import com.belratro.db.SQLiteDBHelper;
import com.belratro.db.TimeLineDBManager;
import com.belratro.runnable.DownloadDevRunnable;
import com.belratro.runnable.UploadDevInfoRunnable;
import com.ralvavia.view.BottomeWindow;
import com.custom.util.ConstantParams;
import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.HttpUtils;
import com.custom.util.PidJudgeUtils;
import com.custom.util.ProfileBean;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.customerAlertDialog.AlertDialog_SelectTimeFormat;
import com.example.customerAlertDialog.BarcodeDialog;
import com.example.customerAlertDialog.RemotePoweroffDialog;
import com.example.customerAlertDialog.UnbindDialog;
import com.example.push.DemoApplication;
import com.example.welcome.SharedConfig;
import com.zendatro.API.CSSResult;
import com.r0adkll.slidr.Slidr;
import com.renletor.kidproject.broadcast.SendSmsResultReceiver;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理宝贝的页面
 *
 */
public class ManageBabyActivity extends Activity implements OnClickListener,
        SendSmsResultReceiver.OnSendSmsResult {

    private RelativeLayout managebaby_monitor_layout; // 监护人昵称
    private TextView managebaby_tv_monitorpepole; // 监护人
    private Button managebaby_btn_unbind; // 解绑/取消关注
    /**
     * Both rows are wired in initUI; the power-off row is hidden for non-admins and the volume row
     * is shown only in SMS mode.
     */
    private RelativeLayout remote_poweroff, rlChangeVolume;
    /**
     * sendCodeBySms puts this value under "tag" in every SMS bundle, and sendSmsResult ignores any
     * result whose tag differs, so send or delivery broadcasts tagged by other screens are skipped
     * here.
     */
    public static final String SMS_TAG = "managebaby";

    private RelativeLayout managebaby_erweima; // 条形码(组建二维码)
    /**
     * Filled from the stored admin flag in initUI and handed to UnbindDialog, which decides
     * between unbinding and unfollowing.
     */
    private boolean isUserAdmin = false; // 是否是管理员(默认非管理员)
    private String deviceid = "";
    /**
     * Taken from the downloaded Device, or fetched by checkQRCode when the Device has none;
     * checkSimCode does nothing while this is null.
     */
    private String qr_code; // 条形码号
    private String useraccount;
    /**
     * Set by parseJSON from the "primary" field of the family-member reply; dowloadHeadIcon
     * compares it with the logged-in account.
     */
    private String primaryAccount;
    private Bitmap bitmap; // 位图图片
    protected String httpdevicename;
    protected String httpaccountname;
    /**
     * Passed to BarcodeDialog together with the barcode number and SIM number.
     */
    protected String nameOfKid;
    protected String relationShip;
    protected String httpdevices;
    /**
     * Written by parseJSON only when the reply has a "list" object, so the value from an earlier
     * parse is returned when it does not.
     */
    private String relation;
    /**
     * True only between onCreate and the first onResume, so that onResume does not start a second
     * device download right after onCreate started one.
     */
    private boolean activityCreate;

    protected String httpgrade; // 宝贝年级
    protected String httpbirthday; // 宝贝出生日期

    private ProgressDialog progressDialog;
    /**
     * This flag and the next one record that messages 8 and 5 have arrived, whatever their
     * outcome; the progress dialog closes only when both are true.
     */
    public boolean downloadAccInfoExcuted;
    protected boolean downloadDeviceInfoExcuted;
    private ProfileBean currProfile;
    private static final String TAG_TIME_FORMAT = "time_format";
    private static final String TAG_POWER_OFF = "power_off";
    /**
     * Holds TAG_TIME_FORMAT or TAG_POWER_OFF while an SMS command of that kind is pending, and is
     * reset to empty in sendSmsResult once the matching result arrives.
     */
    private String sendTag = "";
    private int profi_cmd;// 为0时通过短信向手表发送指令
    private TextView tv_timeShow;
    private RelativeLayout rl_timeFormat;
    /**
     * Registered in onCreate for the send and delivered actions and unregistered in onDestroy; it
     * reports back through sendSmsResult.
     */
    private SendSmsResultReceiver mSendSmsResultReceiver;

    /**
     * 弹出窗口的锚点视图
     */
    private View anchor;
    /**
     * 获取家庭成员昵称
     */
    Runnable runnableDownloadAlias = new Runnable() {

        @Override
        public void run() {
            // Runs on a pool thread and reads DemoApplication.deviceId at run time, not the value
            // captured in onCreate.
            HttpUtils instance = HttpUtils
                    .newInstance(ManageBabyActivity.this);
            CSSResult<Integer, String> concerneds = instance
                    .getFamilyMember(DemoApplication.deviceId);
            // The message is always sent with what = 8; obj stays null unless the status is 200,
            // and the handler treats null as a failed lookup.
            Message msg = new Message();
            msg.what = 8;
            if (concerneds.getStatus() == 200) {
                msg.obj = concerneds.getResp();
            }
            mHandler.sendMessage(msg);
        }
    };


    /**
     * Built as a field initializer while the activity is created on the main thread, so every
     * message below is handled on the main thread, after onCreate has returned.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 5:
                    // The flag is set before the Device is read, so the dialog check at the end of
                    // handleMessage counts this download as done.
                    downloadDeviceInfoExcuted = true;
                    Device dev = (Device) msg.obj;
                    qr_code = dev.getQrCode();
                    nameOfKid = dev.getNameOfKid();
                    // Stored globally so that the barcode dialog and sendCodeBySms can use it;
                    // checkSimCode fills it in later when the Device carries no SIM number.
                    DemoApplication.simCode = dev.getSimCode();
                    useraccount = FilePreferenceStoreUtil.getInstance(
                            ManageBabyActivity.this).getUsername();
                    // Order matters: checkSimCode acts only when qr_code is already known; when it
                    // is missing, checkQRCode fetches it and then calls checkSimCode itself from
                    // its worker thread.
                    checkQRCode(dev);
                    checkSimCode(dev);
                    dowloadHeadIcon(dev);
                    break;
                case 7:
                    // The unbind status is read from the message data under "unbindDevice"; arg1
                    // tells the two actions apart, 0 for unbinding as admin and 1 for unfollowing.
                    if (msg.getData().getInt("unbindDevice") == 200) {
                        if (msg.arg1 == 0) {
                            unbindDeviceSuccess();
                        } else if (msg.arg1 == 1) {
                            unfollowSuccess();
                        }

                    } else {

                        if (msg.arg1 == 0) {
                            ToastUtil.show(getBaseContext(),
                                    getString(R.string.unbind_fail));
                        }
                        if (msg.arg1 == 1) {
                            ToastUtil.show(getBaseContext(), "取消关注失败");
                        }
                    }
                    break;
                case 8:
                    // A null obj means the family-member request did not return 200, so the
                    // fallback relation is shown and stored below.
                    downloadAccInfoExcuted = true;
                    String result = (String) msg.obj;
                    String relation;
                    if (result != null) {
                        relation = parseJSON(result);
                        // An empty relation from parseJSON falls back to the default elder label.
                        if ("".equals(relation) || null == relation) {
                            relation = getString(R.string.elder);
                        }
                        managebaby_tv_monitorpepole.setText(relation);
                    } else {
                        ToastUtil.show(getBaseContext(),
                                getString(R.string.get_relation_fail));
                        relation = getString(R.string.elder);
                        managebaby_tv_monitorpepole.setText(relation);
                    }
                    // Stores the relation under the account and device, so onResume can show it
                    // later without waiting for the network.
                    FilePreferenceStoreUtil.getInstance(getBaseContext())
                            .storeUserNDevRelation(httpaccountname, deviceid,
                                    relation);
                    break;

                default:
                    break;
            }
            // Both downloads must have reported before the dialog closes; a failed request still
            // counts because each flag is set whenever its message arrives.
            if (downloadAccInfoExcuted && downloadDeviceInfoExcuted) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        // Runs only for device ids containing "c7" once qr_code is known and no SIM number is held
        // globally. It looks for the number in the local store first and asks the server only when
        // the store returns an empty string.
        private void checkSimCode(Device dev) {
            if (qr_code != null && dev.getDevice_id().contains("c7")
                    && DemoApplication.simCode == null) {

                //从本地取得sim卡号
                String simCode = FilePreferenceStoreUtil.getInstance(getBaseContext())
                        .getCurrentDeviceSimCode(dev.getDevice_id());
                if (!simCode.equals("")) {
                    DemoApplication.simCode = simCode;
                } else {
                    // The server lookup runs on a plain thread; a reply other than 200, a state
                    // other than 1 or a JSON error leaves the global SIM number unchanged.
                    new Thread(new Runnable() {
                        public void run() {
                            CSSResult<Integer, String> result = HttpUtils
                                    .newInstance(getBaseContext())
                                    .judgeSettingIOT(qr_code);
                            if (result.getStatus() == 200) {
                                JSONObject jsonObj = null;
                                try {
                                    jsonObj = new JSONObject(result.getResp());
                                    int state = jsonObj.getInt("state");
                                    switch (state) {
                                        case 1:
                                            // With state 1 the number in "no" is kept in memory
                                            // and in the local store under the activity's
                                            // deviceid, then uploaded in a copy of the Device.
                                            String simCode = jsonObj.getString("no");
                                            DemoApplication.simCode = simCode;
                                            FilePreferenceStoreUtil.getInstance(getBaseContext())
                                                    .StoreDeviceSimCode(deviceid, simCode);

                                            // The rebuilt Device copies birthday, name, grade,
                                            // receipt and admin from the downloaded one, adds the
                                            // SIM number and barcode, and sets modeType to 1.
                                            Device device = new Device.Builder(
                                                    getBaseContext(),
                                                    dev.getDevice_id())
                                                    .birthday(dev.getBirthday())
                                                    .nameOfKid(dev.getNameOfKid())
                                                    .grade(dev.getGrade()).modeType(1)
                                                    .receipt(dev.getReceipt())
                                                    .admin(dev.getAdmin())
                                                    .simCode(simCode).qrCode(qr_code)
                                                    .build();
                                            EventHandlingPoolUtils
                                                    .newInstance()
                                                    .execute(
                                                            new UploadDevInfoRunnable(
                                                                    getApplicationContext(),
                                                                    device, false,
                                                                    null));
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }
            }
        }

        // Only acts when the downloaded Device carries no barcode; the request runs on a plain
        // thread so the main thread is not blocked.
        private void checkQRCode(Device dev) {
            if (qr_code == null) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        HttpUtils instance = HttpUtils
                                .newInstance(getBaseContext());
                        CSSResult<Integer, String> qr_view = instance
                                .qr_view(deviceid);
                        if (qr_view != null && qr_view.getStatus() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(
                                        qr_view.getResp());
                                // optString returns an empty string when "qr" is absent, so after
                                // a 200 reply qr_code is no longer null and checkSimCode can
                                // proceed.
                                qr_code = jsonObject.optString("qr");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            checkSimCode(dev);
                        }
                    }
                }).start();
            }
        }

    };

    /**
     * Sets up the screen and starts both downloads. profi_cmd must be known before initUI, which
     * uses it to show or hide the volume row. httpaccountname must be read before any message 8 is
     * handled, because the relation is stored under it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_baby1);
        Slidr.attach(this, 0, 0);
        // A snapshot of the current device id; later steps such as storing the relation and the
        // SIM number use this copy.
        deviceid = DemoApplication.deviceId;
        currProfile = DemoApplication.getInstance().getProfile(deviceid);
        //没有profile时默认为1
        profi_cmd = 1;
        // Without a stored profile profi_cmd stays 1, which selects the HTTP path for time-format
        // commands.
        if (null != currProfile) {
            profi_cmd = currProfile.getCmd();
        }
        initUI();
        // Read before the family-member download starts, since case 8 of mHandler stores the
        // relation under this account name.
        httpaccountname = new SharedConfig(this).GetConfig().getString("UserI", null);
        // 获得家庭成员信息
        EventHandlingPoolUtils.newInstance().execute(runnableDownloadAlias);
        // 下载设备信息
        DownloadDevRunnable downloadDevRunnable = new DownloadDevRunnable(this,
                mHandler, DemoApplication.deviceId);
        // When the application has marked this device's data as already downloaded, the device job
        // reads local data instead of asking the server.
        HashMap<String, Boolean> dowloadFlag = DemoApplication.getInstance().infoDownloadFlag;
        if (dowloadFlag.containsKey(DemoApplication.deviceId)
                && dowloadFlag.get(DemoApplication.deviceId)) {
            downloadDevRunnable.setDataLocal(true);
        }
        EventHandlingPoolUtils.newInstance().execute(downloadDevRunnable);
        // 注册短信发送结果的广播
        mSendSmsResultReceiver = new SendSmsResultReceiver();
        // The receiver forwards SMS send and delivery broadcasts to sendSmsResult on this
        // activity.
        mSendSmsResultReceiver.setOnSendSmsResultListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_msm_send");
        filter.addAction("action_msm_delivered");
        registerReceiver(mSendSmsResultReceiver, filter);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.updating_data));
        progressDialog.setCanceledOnTouchOutside(false);
        // Shown last; it can only be dismissed by mHandler once both downloads have reported, and
        // touches outside it do not cancel it.
        progressDialog.show();
        activityCreate = true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Shows the relation saved by case 8 or by the relation screen, falling back to the elder
        // label when none is stored.
        String devRelation = FilePreferenceStoreUtil.getInstance(this).getUserNDevRelation(httpaccountname, deviceid, getString(R.string.elder));
        managebaby_tv_monitorpepole.setText(devRelation);

        //去除onCreate函数执行过的onResume
        if (!activityCreate) {
            // On later resumes, for example after returning from the relation screen, the device
            // data is reloaded from local data only.
            DownloadDevRunnable downloadDevRunnable = new DownloadDevRunnable(this,
                    mHandler, DemoApplication.deviceId);
            downloadDevRunnable.setDataLocal(true);
            EventHandlingPoolUtils.newInstance().execute(downloadDevRunnable);
        }
        // Cleared on every resume, so only the first onResume after onCreate is skipped.
        activityCreate = false;
    }

    /**
     * Binds the views and click handlers. The volume row appears only when profi_cmd is 0,
     * non-admins lose the power-off row and see the unfollow label, and the time-format row opens
     * a dialog whose two buttons set the 12- or 24-hour format.
     */
    @SuppressLint("InlinedApi")
    @SuppressWarnings({"deprecation"})
    private void initUI() {
        /* 标题栏 */
        View titleBar = findViewById(R.id.titleBar_manage);
        TextView title = (TextView) titleBar.findViewById(R.id.titlebar_title);
        ImageView back = (ImageView) titleBar.findViewById(R.id.titlebar_back);
        anchor = (View) this.findViewById(R.id.anchor);
        managebaby_btn_unbind = (Button) findViewById(R.id.managebaby_btn_unbind);
        remote_poweroff = (RelativeLayout) findViewById(R.id.remote_poweroff);
        managebaby_monitor_layout = (RelativeLayout) findViewById(R.id.managebaby_monitor_layout);
        managebaby_erweima = (RelativeLayout) findViewById(R.id.managebaby_erweima);
        rlChangeVolume = (RelativeLayout) findViewById(R.id.rl_change_watch_volume);
        if ((profi_cmd == 0)) {
            rlChangeVolume.setVisibility(View.VISIBLE);
        } else {
            rlChangeVolume.setVisibility(View.GONE);
        }
        managebaby_tv_monitorpepole = (TextView) findViewById(R.id.managebaby_tv_monitorpepole);
        boolean admin = FilePreferenceStoreUtil.getInstance(getBaseContext())
                .isAdmin(DemoApplication.deviceId);
        if (!admin) {
            isUserAdmin = false;
            remote_poweroff.setVisibility(View.GONE);
            managebaby_btn_unbind.setText(R.string.cancel_follow);
        } else {
            isUserAdmin = true;
        }

        title.setText(R.string.manage_baby);
        back.setImageResource(R.drawable.icon_back);
        back.setOnClickListener(this);
        managebaby_btn_unbind.setOnClickListener(this);
        remote_poweroff.setOnClickListener(this);
        managebaby_monitor_layout.setOnClickListener(this);
        managebaby_erweima.setOnClickListener(this);
        rlChangeVolume.setOnClickListener(this);
        tv_timeShow = (TextView) findViewById(R.id.tv_timeShow);
        // Without a stored format the 24-hour label is shown.
        if (getTimeFormatFromNative() == null) {
            tv_timeShow.setText("24小时制");
        } else
            tv_timeShow.setText(getTimeFormatFromNative());
        rl_timeFormat = (RelativeLayout) findViewById(R.id.rl_selectTimeFormat);
        rl_timeFormat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before the dialog opens so that an SMS result can be matched to a
                // time-format command.
                sendTag = TAG_TIME_FORMAT;
                final AlertDialog_SelectTimeFormat dialog = new AlertDialog_SelectTimeFormat(
                        ManageBabyActivity.this);
                dialog.setUI(tv_timeShow.getText().toString());
                // The negative button selects the 12-hour format; in SMS mode it only opens the
                // confirmation dialog, otherwise it sends the format over HTTP.
                dialog.setNegativeButton("", new OnClickListener() {
                    @Override
                    public void onClick(View v) {// 12小时制

                        dialog.setUI("12小时制");
                        if (profi_cmd == 0) {
                            showPromptDialog("12");
                            dialog.dismiss();
                        } else {
                            // The HTTP call runs in doInBackground, and the label, stored value
                            // and toasts are updated in onPostExecute on the main thread.
                            new AsyncTask<String, Void, String>() {

                                @Override
                                protected String doInBackground(
                                        String... params) {
                                    HttpUtils instance = HttpUtils
                                            .newInstance(ManageBabyActivity.this);
                                    CSSResult<Integer, String> setTimeFormat = instance
                                            .setTimeFormat(
                                                    DemoApplication.deviceId,
                                                    String.valueOf(12));
                                    // Only a 200 status counts as success; anything else returns
                                    // null and the shown format stays as it was.
                                    if (setTimeFormat.getStatus() == 200)
                                        return "ok";
                                    else
                                        return null;
                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    // The label and the stored format change only after the server
                                    // accepted the new format.
                                    if ("ok".equals(result)) {
                                        ToastUtil.show(
                                                ManageBabyActivity.this,
                                                "时间格式设置成功");
                                        tv_timeShow.setText("12小时制");
                                        writeTimeFormatToNative("12小时制");
                                    } else {
                                        ToastUtil.show(
                                                ManageBabyActivity.this,
                                                "时间格式设置失败");
                                    }
                                    dialog.dismiss();
                                }
                            }.execute();
                        }
                    }
                });
                // The positive button mirrors the 12-hour handler with the value 24.
                dialog.setPositiveButton("", new OnClickListener() {// 24小时制
                    @Override
                    public void onClick(View v) {
                        dialog.setUI("24小时制");
                        if (profi_cmd == 0) {
                            showPromptDialog("24");
                            dialog.dismiss();
                        } else {
                            new AsyncTask<String, Void, String>() {

                                @Override
                                protected String doInBackground(
                                        String... params) {
                                    HttpUtils instance = HttpUtils
                                            .newInstance(ManageBabyActivity.this);
                                    CSSResult<Integer, String> setTimeFormat = instance
                                            .setTimeFormat(
                                                    DemoApplication.deviceId,
                                                    String.valueOf(24));
                                    if (setTimeFormat.getStatus() == 200)
                                        return "ok";
                                    else
                                        return null;
                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    if ("ok".equals(result)) {
                                        ToastUtil.show(
                                                ManageBabyActivity.this,
                                                "时间格式设置成功");
                                        tv_timeShow.setText("24小时制");
                                        writeTimeFormatToNative("24小时制");
                                    } else {
                                        ToastUtil.show(
                                                ManageBabyActivity.this,
                                                "时间格式设置失败");
                                    }
                                    dialog.dismiss();
                                }
                            }.execute();
                        }

                    }
                });
            }
        });

    }

    /**
     * 写入12,24小时制
     *
     * @param str
     */
    private void writeTimeFormatToNative(String str) {
        // Preferences are kept per device in a file named "timeFormat" followed by the device id,
        // e.g. "timeFormat" + "abc" gives "timeFormatabc", under the int key "timeFormat". Only
        // the two exact labels store 24 or 12; any other string writes nothing, though commit
        // still runs.
        SharedPreferences share = getSharedPreferences("timeFormat"
                + DemoApplication.deviceId, MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        if (str.equals("24小时制")) {
            edit.putInt("timeFormat", 24);
        } else if (str.equals("12小时制")) {
            edit.putInt("timeFormat", 12);
        }
        edit.commit();
    }

    /**
     * Maps the stored int back to its label; the default -1, or any other value, yields null,
     * which initUI shows as the 24-hour label.
     */
    private String getTimeFormatFromNative() {
        SharedPreferences share = getSharedPreferences("timeFormat"
                + DemoApplication.deviceId, MODE_PRIVATE);
        int timeformat = share.getInt("timeFormat", -1);
        if (timeformat == 24)
            return "24小时制";
        else if (timeformat == 12)
            return "12小时制";
        else
            return null;
    }

    /**
     * Undoes what onCreate set up: any pending toast is cancelled and the SMS receiver registered
     * there is unregistered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ToastUtil.cancelToast();
        if (null != bitmap) {
            bitmap.recycle();
        }

        // 注销接收短信发送结果的广播接收器
        unregisterReceiver(mSendSmsResultReceiver);
    }

    /**
     * 确认后通过短信发送时间格式指令
     *
     * @param timeFormat
     */
    private void showPromptDialog(final String timeFormat) {
        // Builds a confirmation dialog whose send button composes "TIME_FORMAT:" plus the format,
        // e.g. "TIME_FORMAT:12", and passes the bare format along so sendSmsResult can update the
        // label.
        final AlertDialog_Message dialog_Message = new AlertDialog_Message(
                this);
        dialog_Message.setTitle(R.string.hint);
        dialog_Message.setMessage("知步侠将调用手机短信功能发送指令，确定发送吗？");
        dialog_Message.setNegativeButton(R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_Message.dismiss();
            }
        });
        dialog_Message.setPositiveButton("发送", new OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = "TIME_FORMAT:" + timeFormat;
                sendCodeBySms(msg, timeFormat);
                dialog_Message.dismiss();
            }
        });
    }

    /**
     * Reads the family-member reply. "me" names the key of the current user inside "list", so
     * {"me":"u1","list":{"u1":"Dad"},"primary":"u1"} returns "Dad" and sets primaryAccount to
     * "u1". When "list" is missing, the relation from a previous call is returned unchanged.
     */
    private String parseJSON(String str) {
        try {
            JSONObject jsonObject = new JSONObject(str);
            String state = jsonObject.optString("state");
            Log.e("state ", state + " #####");
            JSONObject list = jsonObject.optJSONObject("list");
            String me = jsonObject.optString("me");
            // optString gives an empty string when "primary" is absent, so after any parse
            // primaryAccount is non-null.
            primaryAccount = jsonObject.optString("primary");
            if (list != null) {
                relation = list
                        .optString(me);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return relation;
    }

    /**
     * Handles the back arrow, the relation row, the barcode row, power-off, volume and the unbind
     * button; the time-format row has its own listener in initUI.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back:
                finish();
                break;
            case R.id.managebaby_monitor_layout:
                Intent intent = new Intent(this,
                        Activity_ManageBaby_RelationShip.class);
                startActivity(intent);
                break;
            case R.id.managebaby_erweima:
                // The SIM number for the barcode comes from the profile's tel, then its tid, then
                // the global value. A value found in the profile is also written back globally;
                // e.g. tel "" and tid "123" give "123", which becomes DemoApplication.simCode.
                String deviceId = DemoApplication.deviceId;
                String simCode = "";
                if (null != currProfile) {
                    simCode = currProfile.getTel();
                    if ("".equals(simCode) || null == simCode) {
                        simCode = currProfile.getTid();
                    }
                    if ("".equals(simCode) || null == simCode) {
                        simCode = DemoApplication.simCode;
                    } else {
                        DemoApplication.simCode = simCode;
                    }
                } else {
                    simCode = DemoApplication.simCode;
                }
                Dialog barcodeDialog = new BarcodeDialog(this, qr_code,
                        deviceId, simCode, nameOfKid, ManageBabyActivity.this);
                barcodeDialog.show();
                break;
            case R.id.remote_poweroff:
                sendTag = TAG_POWER_OFF;
                // profi_cmd is passed so the dialog can choose between SMS and HTTP; sendTag is
                // set first so an SMS delivery report can confirm the power-off.
                Dialog remotepoweroffDialog = new RemotePoweroffDialog(this,
                        ManageBabyActivity.this, profi_cmd);
                remotepoweroffDialog.show();
                break;
            case R.id.rl_change_watch_volume://调节手表音量
                showVolumeWindow();
                break;
            case R.id.managebaby_btn_unbind:
                // The dialog receives mHandler and reports its outcome as message 7, with arg1
                // telling unbinding from unfollowing.
                Dialog unbindDialog = new UnbindDialog(this,
                        ManageBabyActivity.this, mHandler, isUserAdmin);
                unbindDialog.show();
                break;
            default:
                break;
        }

    }

    /**
     * 取消关注成功
     */
    private void unfollowSuccess() {
        // deleteDevInfo must run before DemoApplication.deviceId is cleared, since it builds file
        // paths and queries from that id and returns it for the steps below.
        String pid = deleteDevInfo();
        FilePreferenceStoreUtil.getInstance(getBaseContext()).removeAdminInfo(
                pid);
        DemoApplication.deviceId = "";
        HttpUtils.newInstance(getBaseContext()).deviceList();
        String username = FilePreferenceStoreUtil.getInstance(getBaseContext())
                .getUsername();
        FilePreferenceStoreUtil.getInstance(getBaseContext())
                .storeCurrentDeviceId(username, "");

        ToastUtil.show(getBaseContext(), "成功取消关注");
        finish();
    }

    /**
     * Same steps as unfollowSuccess, plus the device's white-list flag is set to false.
     */
    private void unbindDeviceSuccess() {
        String pid = deleteDevInfo();
        FilePreferenceStoreUtil.getInstance(getBaseContext()).removeAdminInfo(
                pid);
        DemoApplication.deviceId = "";
        HttpUtils.newInstance(getBaseContext()).deviceList();
        String username = FilePreferenceStoreUtil.getInstance(getBaseContext())
                .getUsername();
        FilePreferenceStoreUtil.getInstance(getBaseContext())
                .storeCurrentDeviceId(username, "");
        FilePreferenceStoreUtil.getInstance(getBaseContext()).setWhiteList(pid,
                false);
        ToastUtil.show(getBaseContext(), getString(R.string.unbind_succ));
        finish();
    }

    /**
     * 删除数据库设备相关信息
     */
    private String deleteDevInfo() {
        // Deletes the cached image file named after the device id, this device's rows in the
        // device, safe-zone and location-history tables, its run records, stored receipt and
        // award, and its timeline data. It returns the device id.
        File file = new File(ConstantParams.imagePath
                + DemoApplication.deviceId);
        Log.e("unbindDeviceSuccess ", ConstantParams.imagePath
                + DemoApplication.deviceId);
        if (file.exists()) {
            boolean delete = file.delete();
            Log.e("delete ", delete + "");
        }
        SQLiteDBHelper.getInstance(getBaseContext()).execSQL(
                "delete from device_table where devID='"
                        + DemoApplication.deviceId + "';");
        SQLiteDBHelper.getInstance(getBaseContext()).execSQL(
                "delete from safe_zone_table where id_device='"
                        + DemoApplication.deviceId + "';");
        SQLiteDBHelper.getInstance(getBaseContext()).execSQL(
                "delete from loc_his_table where did='"
                        + DemoApplication.deviceId + "';");

        // 清除跑步信息
        String pid = DemoApplication.deviceId;
        BabyRunDBManager.getInstance(this).removeDbInfoByPid(pid);
        // 清除回执信息
        FilePreferenceStoreUtil.getInstance(getBaseContext()).storeReceipt(pid,
                null);
        FilePreferenceStoreUtil.getInstance(getBaseContext()).storeAward(pid,
                "");
        // 清除该设备对应的时间轴数据
        TimeLineDBManager.getInstance(getBaseContext()).clean(pid, null);
        return pid;
    }

    /**
     * Acts only once parseJSON has set primaryAccount and the user name is known. When the
     * logged-in account is not the primary account, the power-off row is hidden and the button
     * shows the unfollow label, as initUI does for non-admins.
     */
    private void dowloadHeadIcon(Device dev) {
        if (dev != null && primaryAccount != null) {
            if (useraccount != null) {
                if (!primaryAccount.equals(useraccount)) {
                    remote_poweroff.setVisibility(View.GONE);
                    managebaby_btn_unbind.setText(R.string.cancel_follow);
                }
            }
        }
    }

    /**
     * 设置监护人
     *
     * @param monitorpepole
     */
    public void setMonitorPepole(String monitorpepole) {
        // Lets other code replace the shown guardian relation.
        this.managebaby_tv_monitorpepole.setText(monitorpepole);
    }

    /**
     * 发送短信的回调
     *
     * @param sendSuccess true:发送成功；false:发送失败
     * @param action      发送动作
     * @param bundle      短信发送时的信息，假如需要在发送结果里面做出一些特殊处理（例如，要根据发送的内容做出界面更改），
     *                    那么应该在bundle里面添加一些必要的信息
     */
    @Override
    public void sendSmsResult(boolean sendSuccess, String action, Bundle bundle) {
        // Every bundle sent by sendCodeBySms carries this tag.
        String tag = bundle.getString("tag");
        if (SMS_TAG.equals(tag)) {
            if (sendSuccess) {
                if ("action_msm_send".equals(action)) {
                    // sendTag records which command is in flight. The time-format tag is cleared
                    // when the send succeeds, the power-off tag when delivery is confirmed. Only
                    // the time-format text carries "tf"; the tag stays for others, such as volume.
                    if (TAG_TIME_FORMAT.equals(sendTag) && bundle.getString("tf") != null) {
                        String timeFormat = bundle.getString("tf");
                        // The bare format from the bundle, e.g. "24", becomes the label "24小时制",
                        // which is the form writeTimeFormatToNative recognises.
                        timeFormat = timeFormat + "小时制";
                        tv_timeShow.setText(timeFormat);
                        writeTimeFormatToNative(timeFormat);
                        sendTag = "";
                    }
                    ToastUtil.show(getBaseContext(), "指令发送成功");
                }
                if ("action_msm_delivered".equals(action)) {

                    if (TAG_POWER_OFF.equals(sendTag)) {
                        ToastUtil.show(getBaseContext(), "手表关机成功");
                        sendTag = "";
                    }
                    if (TAG_TIME_FORMAT.equals(sendTag) && bundle.getString("tf") != null) {
                        ToastUtil.show(getBaseContext(), "时间格式设置成功");
                    }

                }
            } else {
                // A failure of either the send or the delivery step shows the same toast and
                // leaves sendTag unchanged.
                ToastUtil.show(getBaseContext(), "指令发送失败");
            }
        }
    }

    /**
     * 发送短信
     *
     * @param msg
     * @param timeFormat
     */
    public void sendCodeBySms(String msg, String timeFormat) {
        // The bundle travels with the SMS and comes back in sendSmsResult; "tf" holds the time
        // format, or null for volume commands.
        Bundle bundle = new Bundle();
        bundle.putString("tag", ManageBabyActivity.SMS_TAG);
        bundle.putString("tf", timeFormat);
        String simCode = DemoApplication.simCode;
        try {
            PidJudgeUtils.sendMsmToWatch(this, simCode, msg, bundle);
        } catch (IllegalArgumentException e) {
            // When sending with the global SIM number throws IllegalArgumentException, the send is
            // retried once with the profile's tel, or its tid when tel is empty, and that number
            // becomes the global one.
            simCode = currProfile.getTel();
            if ("".equals(simCode) || null == simCode) {
                simCode = currProfile.getTid();
            }
            DemoApplication.simCode = simCode;
            PidJudgeUtils.sendMsmToWatch(this, simCode, msg, bundle);
        }
        ToastUtil.show(getBaseContext(), "指令发送中...");
    }

    /**
     * 展示手表音量调节的悬浮窗口
     */
    @SuppressWarnings("deprecation")
    private void showVolumeWindow() {
        // Offers two volume commands, each sent by SMS with a null format so that the time-format
        // branch in sendSmsResult skips them.
        final BottomeWindow bottomeWindow = new BottomeWindow(this);
        bottomeWindow.setTitle("调节手表音量");
        bottomeWindow.showPrompt("");
        bottomeWindow.setOneItem("增大音量   +",
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendCodeBySms("Volume:Add", null);
                        bottomeWindow.dismiss();
                    }
                });
        bottomeWindow.setTwoItem("减小音量   -",
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendCodeBySms("Volume:Reduce", null);
                        bottomeWindow.dismiss();
                    }
                });
        //显示位置整体上调
        int height = getWindowManager().getDefaultDisplay().getHeight();
        final int mHeight = getRealHeight() - height;
        bottomeWindow.show(anchor, mHeight);
    }

    /**
     * Calls Display.getRealMetrics through reflection and returns its height in pixels; any
     * exception leaves the result at 0, which makes the offset in showVolumeWindow negative.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private int getRealHeight() {
        int realHeight = 0;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            realHeight = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return realHeight;
    }

}
