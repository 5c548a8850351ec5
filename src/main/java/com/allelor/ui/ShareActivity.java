/*
 * Shows a referral screen. On creation it reads the server URL, auth token and user type from
 * preferences, binds the views, then sends one authenticated GET for the share info. A successful
 * response fills the text views and sets referenceCode, presenteeAmount and imageUrl, and starts
 * the reward image load. The click handlers pass referenceCode and presenteeAmount to the share
 * dialog, the QR code dialog and the direct share calls, so those actions get null values if used
 * before the response arrives. Owner users get a blue title bar and a different button background.
 */
package com.allelor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.LoadingDialog;
import com.allelor.widget.QrCodeDialog;
import com.allelor.widget.ShareDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShareActivity extends AppCompatActivity{

    private Button moreButton;
    private TextView shareCountText;
    private TextView presenteeAmountText;
    private TextView amountText;
    private TextView inviteCodeText;
    private TextView ruleText;
    private ImageView rewardImage;
    private ImageView backButton;
    private LinearLayout wechatGroupLayout;
    private LinearLayout wechatMomentsLayout;
    private LinearLayout qrCodeLayout;
    private RelativeLayout titleLayout;
    /**
     * Base address used both for the API call and for the link placed in shared messages.
     */
    private String serverUrl;
    private String userType;
    private String token;
    /**
     * Set only by a successful share-info response; null until then.
     */
    private String presenteeAmount;
    /**
     * Referral code from the share-info response; it goes into the shared link, the QR dialog and
     * the share dialog.
     */
    private String referenceCode;
    private String imageUrl;
    private RequestQueue requestQueue;
    /**
     * Kept as a field so the request built inside the try block can be configured and queued after
     * it.
     */
    private StringRequest inviteRequest;
    private Context context;
    private LoadingDialog loadingDialog;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * One listener is shared by every clickable view and dispatches on the view id; ids with no
     * case fall through to default and do nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_more:
                    // The dialog gets whatever code and amount are set at click time, so a click
                    // before the response arrives passes nulls.
                    ShareDialog shareDialog = new ShareDialog(ShareActivity.this, R.style.DialogTheme, referenceCode, presenteeAmount);
                    Window window = shareDialog.getWindow();
                    window.setGravity(Gravity.BOTTOM);
                    window.setWindowAnimations(R.style.dialogStyle);  //添加动画
                    window.getDecorView().setPadding(0, 0, 0, 0);   // 首先使得Window的contentView占满全屏
                    // With zero decor padding and MATCH_PARENT width, the dialog spans the full
                    // screen width at the bottom, while WRAP_CONTENT height keeps it only as tall
                    // as its content.
                    WindowManager.LayoutParams wl = window.getAttributes();
                    wl.width = WindowManager.LayoutParams.MATCH_PARENT;
                    wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(wl);
                    shareDialog.show();
                    break;

                case R.id.tv3:
                    Intent intent = new Intent(ShareActivity.this, ShareRuleActivity.class);
                    startActivity(intent);
                    break;

                case R.id.ly_wchar_group:
                    shareToPlatform(Wechat.NAME);
                    break;

                case R.id.ly_wechat_wechatmoments:
                    shareToPlatform(WechatMoments.NAME);
                    break;

                case R.id.ly_qrcode:
                    // Same bottom, full-width window setup as the share dialog, but only the
                    // referral code is passed.
                    QrCodeDialog qrdialog=new QrCodeDialog(ShareActivity.this, R.style.DialogTheme, referenceCode);
                    Window window3 = qrdialog.getWindow();
                    window3.setGravity(Gravity.BOTTOM);
                    window3.setWindowAnimations(R.style.dialogStyle);  //添加动画
                    window3.getDecorView().setPadding(0, 0, 0, 0);   // 首先使得Window的contentView占满全屏
                    WindowManager.LayoutParams wl3= window3.getAttributes();
                    wl3.width= WindowManager.LayoutParams.MATCH_PARENT;
                    wl3.height= WindowManager.LayoutParams.WRAP_CONTENT;
                    window3.setAttributes(wl3);
                    qrdialog.show();
                    break;

                case R.id.back:
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Builds one share payload and sends it to the platform named by the argument; both Wechat and
     * WechatMoments callers use the same Wechat.ShareParams. The SDK is initialised on every call,
     * and the logo bitmap is decoded again each time.
     */
    private void shareToPlatform(String platform){
        ShareSDK.initSDK(this);
        Wechat.ShareParams sp = new Wechat.ShareParams();
        sp.setShareType(4);   //设置分享类型  文字、图片、音乐、视频、应用
        // The link is serverUrl, then a fixed path, then "reference_code=" and the code; for
        // example a code of AB12 ends the link with reference_code=AB12.
        sp.setUrl(serverUrl + "/wechat/index#/?_k=cra65q?" + "reference_code=" + referenceCode);     // 网页的跳转链接地址
        sp.setImageData(BitmapFactory.decodeResource(getResources(), R.mipmap.logo));      //设置分享图片
        // The title embeds presenteeAmount directly, so it reads "null" in the text if the share
        // info has not loaded.
        sp.setTitle("推荐司机朋友注册示例立刻获得"+presenteeAmount+"元现金奖励，还有大量货源等您来抢单");

        // The platform name chooses the target, friends chat or moments.
        Platform wechat = ShareSDK.getPlatform(platform);
        wechat.setPlatformActionListener(new PlatformActionListener()
        {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap)
            {
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable)
            {
                // On a share error the only visible effect is that the reward image background
                // changes to the load-failure drawable; the complete and cancel callbacks do
                // nothing.
                rewardImage.setBackgroundResource(R.drawable.image_load_field);
            }

            @Override
            public void onCancel(Platform platform, int i)
            {
            }
        });
        // 执行图文分享
        wechat.share(sp);
    }

    /**
     * Must run after setContentView and after userType is read, because it calls userType.equals;
     * a null userType throws here.
     */
    private void initViews() {

        moreButton = (Button) findViewById(R.id.btn_more);
        presenteeAmountText = (TextView) findViewById(R.id.tv_presentee_amount);
        shareCountText = (TextView) findViewById(R.id.tv_share_num);
        amountText = (TextView) findViewById(R.id.tv_amount);
        rewardImage = (ImageView) findViewById(R.id.iv_jiangli);
        inviteCodeText = (TextView) findViewById(R.id.tv_yaoqing);
        ruleText = (TextView) findViewById(R.id.tv3);
        wechatGroupLayout = (LinearLayout) findViewById(R.id.ly_wchar_group);
        titleLayout = (RelativeLayout) findViewById(R.id.tl_title);
        qrCodeLayout = (LinearLayout) findViewById(R.id.ly_qrcode);
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(onClickListener);
        wechatMomentsLayout = (LinearLayout) findViewById(R.id.ly_wechat_wechatmoments);

        moreButton.setOnClickListener(onClickListener);
        qrCodeLayout.setOnClickListener(onClickListener);
        ruleText.setOnClickListener(onClickListener);
        wechatGroupLayout.setOnClickListener(onClickListener);
        wechatMomentsLayout.setOnClickListener(onClickListener);

        // RGB_565 stores 2 bytes per pixel with no alpha, which halves memory compared with
        // ARGB_8888; images are cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // The match is exact and case-sensitive; any other user type keeps the layout's default
        // colors.
        if (userType.equals("Owner")) {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.blue));
            moreButton.setBackgroundResource(R.drawable.login_btn_bbg);
        }
    }

    /**
     * Shows the loading dialog, then queues a GET with the token header. In the success callback,
     * a body code of 200 fills the views. Any other code only closes the dialog and shows nothing.
     * A JSON failure shows a toast.
     */
    private void loadShareInfo() {
        try {
            loadingDialog.show();
            String url = serverUrl + ApiUrls.shareMessages;
            requestQueue = MyApplication.getInstance()
                    .getRequestQueue();
            inviteRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                Gson gson = new Gson();
                                JSONObject jsonObject = new JSONObject(response);
                                // The status is read from the JSON body, not from the HTTP status;
                                // a non-2xx HTTP reply goes to the error listener instead.
                                int code = jsonObject.getInt("code");
                                if (code == 200) {
                                    // Each getString throws if its key is missing, which jumps to
                                    // the catch. Fields assigned before that point keep their new
                                    // values: if reference_code is absent, presenteeAmount is
                                    // already updated but referenceCode is not.
                                    String amount = jsonObject.getString("amount");
                                    presenteeAmount = jsonObject.getString("presentee_amount");
                                    String registered_count = jsonObject.getString("registered_count");
                                    referenceCode= jsonObject.getString("reference_code");
                                    imageUrl = jsonObject.getString("image_url");

                                    inviteCodeText.setText("邀请码 "+referenceCode);
                                    amountText.setText("个人好友认证成功后，推荐人可以得"+amount+"元现金奖励");
                                    presenteeAmountText.setText("注册验证后，司机个人可以得"+presenteeAmount+"元现金奖励");
                                    shareCountText.setText("已成功推荐"+registered_count+"人");
                                    // Runs after imageUrl is assigned from this response, so the
                                    // loader gets the fresh URL.
                                    loadRewardImage();
                                    loadingDialog.dismiss();
                                } else {
                                    loadingDialog.dismiss();
                                }
                            } catch (Exception e) {
                                ToastDialog.show3(context, "提示", "网络异常访问失败！");
                                loadingDialog.dismiss();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The dialog is dismissed first, so it closes on every error type, including
                    // ones that match no branch below.
                    loadingDialog.dismiss();
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:"
                                + networkResponse.statusCode);
                    }
                    // Branch order matters: in Volley NoConnectionError is a subclass of
                    // NetworkError, so it must be tested before NetworkError to get its own
                    // message. Errors of other types show no toast.
                    if (error instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.show3(context, "提示", "网络超时，请检查网络设置");
                    } else if (error instanceof NoConnectionError) {
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.show3(context, "提示", "网络未连接，请检查网络设置");
                    } else if (error instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.show3(context, "提示", "身份验证失败，请重新登录");
                    } else if (error instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.show3(context, "提示", "网络异常访问失败");
                    } else if (error instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.show3(context, "提示", "网络异常访问失败");
                    } else if (error instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.show3(context, "提示", "网络异常访问失败");
                    }
                }
            }) {

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // The stored token is sent as the whole header value, with no scheme prefix
                    // added.
                    headers.put("Authorization", token);
                    return headers;
                }
            };
        } catch (Exception e) {

        }
        // 10000 ms initial timeout, one retry, backoff multiplier 1.0. Volley adds timeout times
        // multiplier on each retry, so the retry waits 20000 ms and the worst case is about 30 s
        // before the error listener runs.
        inviteRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                1, 1.0f));
        // 将请求加入全局队列中
        requestQueue.add(inviteRequest);
    }

    /**
     * The null check is the only guard; the listener callbacks are empty, so display and caching
     * follow displayOptions alone.
     */
    private void loadRewardImage() {
        if (imageUrl != null) {
            imageLoader.displayImage(imageUrl, rewardImage,
                    displayOptions, new ImageLoadingListener() {

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }
                    });
        }

    }

    /**
     * Order matters here: preferences and the image loader are set before initViews uses userType,
     * and loadingDialog and context exist before loadShareInfo shows the dialog and its callbacks
     * use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        imageLoader = ImageLoader.getInstance();
        serverUrl = PrefsUtil.getString(ShareActivity.this,
                "ServerAddress", "server_url");
        token = PrefsUtil.getString(ShareActivity.this, "user",
                "token");
        userType = PrefsUtil.getString(ShareActivity.this, "user",
                "user_type");
        loadingDialog = new LoadingDialog(this, R.style.customDialog);
        context = this;
        initViews();
        loadShareInfo();
    }

}
