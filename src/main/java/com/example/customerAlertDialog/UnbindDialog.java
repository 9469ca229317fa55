/*
 * Confirmation dialog for removing the current watch from the user's account. The flag passed to
 * the constructor picks the action: an admin unbinds the device and anyone else unfollows it, with
 * the labels changed to match. On confirm it shows a non-cancelable progress dialog and runs the
 * request on a new thread. That thread then closes the progress dialog and, if a handler was
 * given, posts the integer result to it. The dialog itself closes right after the thread starts,
 * while the progress dialog stays up.
 */
package com.example.customerAlertDialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.custom.util.HttpUtils;
import com.example.push.DemoApplication;
import com.renletor.kidproject.ManageBabyActivity;
import com.renletor.kidproject.R;
import com.renletor.kidproject.ToastUtil;

public class UnbindDialog extends Dialog {
    private Button unbind_btn_cancle, unbind_btn_sure;
    private TextView babyunbind_textview, babyunbind_tv;
    /**
     * May be null, and then the result is not reported anywhere.
     */
    private Handler handler;
    /**
     * True for an admin, who unbinds; false for a follower, who only unfollows.
     */
    private boolean isUserAdmin;
    private ProgressDialog mProgressDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题

        setContentView(R.layout.dialog_unbind);

        unbind_btn_cancle = (Button) findViewById(R.id.unbind_btn_cancle);
        unbind_btn_sure = (Button) findViewById(R.id.unbind_btn_sure);
        babyunbind_textview = (TextView) findViewById(R.id.babyunbind_textview);
        babyunbind_tv = (TextView) findViewById(R.id.babyunbind_tv);
        // Non-admins see unfollow wording in place of the layout's text.
        if (!isUserAdmin) {
            babyunbind_textview.setText("取消关注");
            babyunbind_tv.setText("取消关注");
        }

        unbind_btn_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 取消
                dismiss();
            }
        });
        unbind_btn_sure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shown before the thread starts and dismissed by that thread, so it covers the
                // whole request.
                mProgressDialog.show();
                if (!isUserAdmin) {
                    ToastUtil.show(getContext(), "取消关注...");
                    // 非管理员取消关注
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int unbindNunfollowDevice = HttpUtils
                                    .newInstance(getContext())
                                    .unbindNunfollowDevice(
                                            DemoApplication
                                                    .getInstance().deviceId);
                            Log.e("unbindDevice ", unbindNunfollowDevice
                                    + " "
                                    + DemoApplication
                                    .getInstance().deviceId);
                            // Called from the worker thread, before the result is sent.
                            mProgressDialog.dismiss();
                            if (handler != null) {
                                Message msg = new Message();
                                // Both branches use what = 7. arg1 tells the receiver which call
                                // ran, 1 for unfollow and 0 for unbind, and the bundle key
                                // "unbindDevice" carries that call's integer result.
                                msg.what = 7;
                                msg.arg1 = 1;
                                Bundle bundle = new Bundle();
                                bundle.putInt("unbindDevice",
                                        unbindNunfollowDevice);
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                            }
                        }
                    }).start();

                } else {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // 管理员解除绑定
                            int unbindDevice = HttpUtils
                                    .newInstance(getContext())
                                    .unbindDevice(
                                            DemoApplication.getInstance().deviceId);
                            Log.e("unbindDevice ", unbindDevice
                                    + " "
                                    + DemoApplication
                                    .getInstance().deviceId);
                            mProgressDialog.dismiss();
                            if (handler != null) {
                                Message msg = new Message();
                                msg.what = 7;
                                // 0 marks the admin unbind, against 1 in the unfollow branch.
                                msg.arg1 = 0;
                                Bundle bundle = new Bundle();
                                bundle.putInt("unbindDevice", unbindDevice);
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                            }
                        }
                    }).start();
                }
                // Closing here does not stop the worker thread, which still uses the dialog's
                // context, the progress dialog and the handler.
                dismiss();// 关闭dialog
            }
        });
    }

    /**
     * The progress dialog is built up front so it is ready when confirm is pressed.
     * setCancelable(false) keeps back presses from closing it while the request runs.
     */
    public UnbindDialog(Context context, ManageBabyActivity activity,
                        Handler handler, boolean isUseracc) {
        super(context);
        this.handler = handler;
        this.isUserAdmin = isUseracc;
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("正在解除绑定...");
    }


}
