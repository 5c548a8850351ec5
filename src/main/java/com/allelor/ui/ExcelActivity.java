/*
 * Shows a statistics web page inside a WebView. onCreate reads the stored token and server URL,
 * then initViews builds the page URL with the token as a query parameter and loads it with
 * JavaScript enabled. Link navigation stays inside the same WebView. The back key steps back
 * through the WebView history before closing the activity, and the back image closes it directly.
 */
package com.allelor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.allelor.R;
import com.allelor.util.PrefsUtil;
import com.allelor.widget.SupportScrollEventWebView;

public class ExcelActivity extends Activity {


    private  SupportScrollEventWebView webView;
    private String token;
    private String serverUrl;
    private ImageView backButton;

    private void initViews() {
        webView = (SupportScrollEventWebView) findViewById(R.id.webView);
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The path is fixed and the token is appended to the query string exactly as stored.
        String url = serverUrl+"/api/v2/wx/statistic?token="+token;
        webView.loadUrl(url);
        // Loading the URL here and returning true keeps clicked links inside this WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);  // 设置WebView可以使用javascript
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        // A cached copy is used only while it is still valid; otherwise the page is loaded from
        // the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excel);
        token = PrefsUtil.getString(this, "user", "token");
        serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through page history first. On the first page the activity finishes, and the
        // key still goes on to the default handler.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            if(webView.canGoBack()){
                webView.goBack();
                return true;
            }else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
