/*
 * Dialog titled as a server error with two buttons: cancel only closes it, and retry closes it and
 * asks HttpUtils, built from the stored context, to fetch the device list again.
 */
package com.example.customerAlertDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.custom.util.HttpUtils;
import com.renletor.kidproject.R;

public class DeviceUpdateFailDialog extends Dialog {
    /**
     * Kept for the retry button, which needs a context to build HttpUtils when it is clicked.
     */
    private Context context;

    public DeviceUpdateFailDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_getdeviceinfo_fail);
        setTitle("服务器异常");
        findViewById(R.id.btn_cancel_getdevice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
        findViewById(R.id.btn_getDevice_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
                HttpUtils.newInstance(context).deviceList();
            }
        });
    }
}
