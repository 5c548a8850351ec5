/*
 * Referral sharing sheet with five rows: close, SMS, WeChat moments, WeChat friends and QR code.
 * The SMS and WeChat rows build the same link, serverUrl plus a fixed path plus referenceCode, and
 * mention rewardAmount in the text. The QR row opens QrCodeDialog as a full-width sheet at the
 * bottom of the screen. ShareSDK.initSDK is called again before each share, so each path works no
 * matter which row is tapped first.
 */
package com.allelor.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.allelor.R;
import com.allelor.util.PrefsUtil;

import java.util.HashMap;

public class ShareDialog extends Dialog {

    private Context context;
    private LinearLayout closeLayout, smsLayout, momentsLayout, wechatLayout, qrLayout;
    /**
     * token and userType are read in onCreate. referenceCode and rewardAmount come from the
     * constructor and go straight into the shared text and link.
     */
    private String referenceCode, token, userType, serverUrl, rewardAmount;

    public ShareDialog(Context context, int theme, String referenceCode, String rewardAmount) {
        super(context, theme);
        this.referenceCode = referenceCode;
        this.rewardAmount = rewardAmount;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        serverUrl = PrefsUtil.get(context,
                "ServerAddress", "server_url");
        token = PrefsUtil
                .get(context, "user", "token");
        userType = PrefsUtil
                .get(context, "user", "user_type");
        closeLayout = (LinearLayout) findViewById(R.id.ly_cancel);
        smsLayout = (LinearLayout) findViewById(R.id.ly_short_message);
        momentsLayout = (LinearLayout) findViewById(R.id.ly_wechat_moments);
        wechatLayout = (LinearLayout) findViewById(R.id.ly_wechat);
        qrLayout = (LinearLayout) findViewById(R.id.ly_qrcode);
        qrLayout.setOnClickListener(clickListener);
        closeLayout.setOnClickListener(clickListener);
        smsLayout.setOnClickListener(clickListener);
        momentsLayout.setOnClickListener(clickListener);
        wechatLayout.setOnClickListener(clickListener);
    }

    private void shareBySms() {
        // 初始化SDK
        ShareSDK.initSDK(context);
        Platform platform = ShareSDK.getPlatform(ShortMessage.NAME);
        ShortMessage.ShareParams sp = new ShortMessage.ShareParams();
        // No recipient is set; only the message body is filled in.
        sp.setAddress("");
        // rewardAmount is inserted as given, so "20" produces "…获得20元现金奖励…". The link goes on a
        // second line after the newline.
        sp.setText("推荐司机朋友注册示例平台立刻获得"+rewardAmount+"元现金奖励，还有大量货源等您来抢单\n"+ serverUrl + "/wechat/index#/?_k=cra65q?reference_code="+referenceCode);
        platform.share(sp);
    }

    private void shareToPlatform(String platName) {
        // 初始化SDK
        ShareSDK.initSDK(context);

        // Wechat.ShareParams is used for both WeChat targets. The content is shared as a webpage
        // with the referral URL, the logo image and the reward title.
        Wechat.ShareParams sp = new Wechat.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setUrl(serverUrl + "/wechat/index#/?_k=cra65q?reference_code=" + referenceCode);
        sp.setImageData(BitmapFactory.decodeResource(context.getResources(), R.mipmap.logo));
        sp.setTitle("推荐司机朋友注册示例平台立刻获得" + rewardAmount + "元现金奖励，还有大量货源等您来抢单");

        // 执行操作，回调信息
        Platform platform = ShareSDK.getPlatform(platName);
        // All three callbacks are empty, so success, failure and cancellation are not reported to
        // the user.
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform platform, int i, Throwable throwable) {

            }

            @Override
            public void onComplete(Platform platform,
                                   int i, HashMap<String, Object> stringObjectHashMap) {
            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        });
        platform.share(sp);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ly_cancel:
                    dismiss();
                    break;
                case R.id.ly_short_message:
                    shareBySms();
                    break;
                case R.id.ly_wechat_moments:
                    shareToPlatform(WechatMoments.NAME);
                    break;
                case R.id.ly_wechat:
                    shareToPlatform(Wechat.NAME);
                    break;
                case R.id.ly_qrcode:
                    // The QR dialog gets the same referenceCode, so it encodes the same link that
                    // the other rows share.
                    QrCodeDialog qrCodeDialog = new QrCodeDialog(context, R.style.DialogTheme, referenceCode);
                    Window dialogWindow = qrCodeDialog.getWindow();
                    dialogWindow.setGravity(Gravity.BOTTOM);
                    dialogWindow.setWindowAnimations(R.style.dialogStyle); // 添加动画
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值

                    // Removing the decor padding lets the MATCH_PARENT width reach both screen
                    // edges.
                    dialogWindow.getDecorView().setPadding(0, 0, 0, 0); // 去除边框或黑边
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                    // The width and height edits take effect only once the attributes are set back
                    // on the window, before show.
                    dialogWindow.setAttributes(lp);

                    qrCodeDialog.show();
                    break;
            }
        }
    };
}
