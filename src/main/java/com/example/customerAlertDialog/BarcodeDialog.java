/*
 * Shows a dialog with a QR code built from the given URL, plus the watch's device id, SIM number
 * and a note naming the watched child. The constructor only stores the values. onCreate fills the
 * text views and reads the screen density from the activity. createImage then encodes the URL with
 * ZXing into a square bitmap sized by that density and puts it in the image view.
 */
package com.example.customerAlertDialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renletor.kidproject.ManageBabyActivity;
import com.renletor.kidproject.R;

import java.util.Hashtable;

/**
 * 二维码弹框
 */
public class BarcodeDialog extends Dialog {

    private ImageView barcode_image;
    private TextView deviceidTv;
    private TextView deviceSim;
    private TextView tvNote;
    private ManageBabyActivity activity;
    private String kidname;//手表所监护的对象姓名
    private String qr_code, deviceid, simCode;
    /**
     * Screen density truncated to an int, so 1.5 becomes 1 and 2.75 becomes 2; it scales the
     * bitmap's side.
     */
    private int density;
    /**
     * Side length of the QR bitmap before density scaling; the side is BASEWIDTH * density, e.g.
     * 400 * 3 = 1200 pixels.
     */
    private int BASEWIDTH = 400;

    public BarcodeDialog(Context context, String url, String deviceid,
                         String simCard, String nickName, ManageBabyActivity activtiy) {
        super(context);
        this.qr_code = url;
        this.activity = activtiy;
        this.deviceid = deviceid;
        this.simCode = simCard;
        this.kidname = nickName;

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题

        setContentView(R.layout.dialog_barcodeshow);
        barcode_image = (ImageView) findViewById(R.id.barcode_image);
        deviceidTv = (TextView) findViewById(R.id.device_tv_pid);
        deviceSim = (TextView) findViewById(R.id.device_tv_sim);
        tvNote = (TextView) findViewById(R.id.textView2);
        if (kidname != null) {
            tvNote.setText("扫描此二维码来关注" + kidname + "的手表");
        }
        if (deviceid != null) {
            deviceidTv.setText("手表设备id号：" + deviceid);
        }
        // The SIM row is made visible only for a non-empty number; otherwise it keeps the
        // visibility the layout gives it.
        if (simCode != null && !"".equals(simCode)) {
            deviceSim.setVisibility(View.VISIBLE);
            deviceSim.setText("手表号码：" + simCode);
        }
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Must be set before createImage, which multiplies every size by it.
        density = (int) dm.density;
        createImage();
    }

    /**
     * 生成二维码图片
     */
    private void createImage() {
        try {
            QRCodeWriter writer = new QRCodeWriter();
            String text = qr_code;
            Log.e("CreateQRCode", "生成的文本：" + text);
            // Null or empty text returns before encoding, so the image view gets no bitmap.
            if (text == null || "".equals(text) || text.length() < 1) {
                return;
            }
            // 把输入的文本转为二维码
            BitMatrix martix = writer.encode(text, BarcodeFormat.QR_CODE,
                    BASEWIDTH * density, BASEWIDTH * density);
            System.out.println("w:" + martix.getWidth() + "h:"
                    + martix.getHeight());
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // The UTF-8 character-set hint lets non-ASCII text encode correctly; this matrix is
            // the one drawn below.
            BitMatrix bitMatrix = new QRCodeWriter().encode(text,
                    BarcodeFormat.QR_CODE, BASEWIDTH * density, BASEWIDTH
                            * density, hints);
            int[] pixels = new int[(BASEWIDTH * density) * (BASEWIDTH * density)];
            for (int y = 0; y < (BASEWIDTH * density); y++) {
                for (int x = 0; x < (BASEWIDTH * density); x++) {
                    if (bitMatrix.get(x, y)) {
                        // Row-major index with a row width of BASEWIDTH * density: with density 2,
                        // pixel (x=5, y=1) lands at 800 + 5 = 805. Set modules become opaque black
                        // and the rest opaque white.
                        pixels[BASEWIDTH * y * density + x] = 0xff000000;
                    } else {
                        pixels[BASEWIDTH * y * density + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(BASEWIDTH * density, BASEWIDTH
                    * density, Config.ARGB_8888);
            // The stride equals the width, which matches the row-major layout of the pixel array.
            bitmap.setPixels(pixels, 0, (BASEWIDTH * density), 0, 0,
                    (BASEWIDTH * density), (BASEWIDTH * density));
            // 显示到一个ImageView上面
            barcode_image.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // On an encoding failure the exception is only printed and the image view gets no
            // bitmap.
            e.printStackTrace();
        }
    }
}
