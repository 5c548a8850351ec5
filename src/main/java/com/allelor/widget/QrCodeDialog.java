/*
 * Shows a QR code for a referral link and closes when the cancel row is tapped. onCreate reads the
 * server base URL from preferences and appends a fixed path plus referenceCode. It then encodes
 * that text as a 500×500 bitmap with the app logo laid over it.
 */
package com.allelor.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.allelor.R;
import com.allelor.util.PrefsUtil;
import com.allelor.zxing.encoding.QrCodeEncoder;

public class QrCodeDialog extends Dialog {

    private Context context;
    private ImageView qrImageView;
    private LinearLayout cancelLayout;
    private String referenceCode, token, userType, serverUrl;

    public QrCodeDialog(Context context, int theme, String referenceCode) {
        super(context, theme);
        this.referenceCode = referenceCode;
        this.context = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_qrcode);
        serverUrl = PrefsUtil.get(context,
                "ServerAddress", "server_url");
        token = PrefsUtil
                .get(context, "user", "token");
        userType = PrefsUtil
                .get(context, "user", "user_type");
        qrImageView = (ImageView) findViewById(R.id.iv_qrcode);
        cancelLayout = (LinearLayout) findViewById(R.id.ly_cancel);
        cancelLayout.setOnClickListener(clickListener);
        // The logo is decoded from resources on each onCreate and handed to the encoder as the
        // overlay image.
        Bitmap btimap = BitmapFactory
                .decodeResource(context.getResources(),
                        R.mipmap.logo);
        // 生成带logo的推荐链接二维码
        Bitmap bmap = QrCodeEncoder.encode(serverUrl + "/wechat/index#/?_k=cra65q?reference_code=" + referenceCode,
                500, 500, btimap);
        // Everything happens in onCreate, so the code is generated once per showing, from the
        // values stored at that moment.
        qrImageView.setImageBitmap(bmap);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ly_cancel:
                    dismiss();
                    break;
            }
        }
    };


}
