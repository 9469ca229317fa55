/*
 * Confirmation dialog for shutting the watch down remotely. The cmd given to the constructor picks
 * the channel. With 0, the warning text changes and confirm has the activity send a power-off
 * command by SMS. Any other value sends a shutdown request through HttpUtils on a background
 * AsyncTask and reports the outcome in a toast. Either way the dialog closes as soon as confirm is
 * pressed.
 */
package com.example.customerAlertDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.custom.util.HttpUtils;
import com.example.push.DemoApplication;
import com.zendatro.API.CSSResult;
import com.renletor.kidproject.ManageBabyActivity;
import com.renletor.kidproject.R;
import com.renletor.kidproject.ToastUtil;

/**
 * 远程关机dialog
 *
 */
public class RemotePoweroffDialog extends Dialog {
    private Button remoteOff_btn_cancle, remoteOff_btn_sure;
    /**
     * 0 means SMS and any other value means the network request; the default 1 is always replaced
     * by the constructor.
     */
    private int profileCmd = 1;
    private ManageBabyActivity mActivity;

    public RemotePoweroffDialog(Context context, ManageBabyActivity activity,
                                int cmd) {
        super(context);
        mActivity = activity;
        profileCmd = cmd;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题

        setContentView(R.layout.dialog_remotepoweroff);

        remoteOff_btn_cancle = (Button) findViewById(R.id.remoteOff_btn_cancle);
        remoteOff_btn_sure = (Button) findViewById(R.id.remoteOff_btn_sure);
        // Only SMS mode changes the message; other modes keep the layout's text.
        if (profileCmd == 0) {// 通过短信
            ((TextView) findViewById(R.id.textView2))
                    .setText("知步侠将以短信形式给手表发送关机指令。"
                            + "关闭手表后，将无法收到宝贝手表的监护信息，请谨慎操作！");
        }
        remoteOff_btn_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 取消
                dismiss();
            }
        });
        remoteOff_btn_sure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (profileCmd == 0) {
                    mActivity.sendCodeBySms("POWER_OFF:NOW", null);
                } else {
                    // The network call runs in doInBackground so it stays off the UI thread; the
                    // device id is read from the application instance when the task runs.
                    AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... arg0) {
                            CSSResult<Integer, String> shutdownDevice = HttpUtils
                                    .newInstance(getContext())
                                    .shutdownDevice(
                                            DemoApplication
                                                    .getInstance().deviceId);
                            Log.e("status", ""
                                    + String.valueOf(shutdownDevice.getStatus()));
                            boolean success = false;
                            // Only status 200 counts as success; any other status yields false.
                            if (shutdownDevice.getStatus() == 200) {
                                success = true;
                            } else {
                                Log.e("", "end ");
                            }
                            return success;
                        }

                        @Override
                        protected void onPostExecute(
                                final Boolean success) {
                            // onPostExecute runs on the UI thread, so the toast can be shown here;
                            // it uses the dialog's context, which stays set after dismiss.
                            super.onPostExecute(success);

                            if (success) {
                                ToastUtil.show(getContext(), "命令下发成功");
                            } else {
                                ToastUtil.show(getContext(), "关机失败");
                            }
                        }
                    };
                    asyncTask.execute();
                }

                // Runs right after the task starts, so the dialog is gone before the result
                // arrives and the toast is the only feedback.
                dismiss();// 关闭dialog
            }
        });
    }
}
