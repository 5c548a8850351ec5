/*
 * A WebView allows pinch zoom while hiding the on-screen zoom buttons. Each constructor calls
 * initZoomControls. On API 11 and later, the settings turn on built-in zoom and hide the zoom
 * controls. On older levels, the zoom-buttons controller is fetched by reflection and hidden after
 * every touch event.
 */
package com.allelor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

/**
 * Description:支持滑动事件的WebView 用以解决滑动WebView出现的屏蔽缩放提示
 */
public class SupportScrollEventWebView extends WebView {
    private ZoomButtonsController zoomButtonsController = null;

    public SupportScrollEventWebView(Context context) {
        super(context);
        initZoomControls();
    }

    public SupportScrollEventWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initZoomControls();
    }

    public SupportScrollEventWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initZoomControls();
    }

    @SuppressLint("NewApi")
    private void initZoomControls() {
        // setDisplayZoomControls exists only from API 11, which is why older levels take the
        // reflective path.
        if (Build.VERSION.SDK_INT >= 11) {
            getSettings().setBuiltInZoomControls(true);
            getSettings().setDisplayZoomControls(false);
        } else {
            getControlls();
        }
    }

    /**
     * API10之前没有WebView.getSettings().setDisplayZoomControls方法
     * 所以通过反射去拿WebView的缩放按钮隐藏
     */
    @SuppressLint("PrivateApi")
    private void getControlls() {
        try {
            // If the method is missing or the call fails, the error is printed and the controller
            // stays null, so onTouchEvent skips hiding it.
            zoomButtonsController = (ZoomButtonsController) Class.forName("android.webkit.WebView").getMethod("getZoomButtonsController").invoke(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @SuppressWarnings("all")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The controller is hidden after super has handled the event, which may have shown it.
        // Returning true always consumes the event, whatever super returned.
        super.onTouchEvent(ev);
        if (zoomButtonsController != null) {
            zoomButtonsController.setVisible(false);
        }
        return true;
    }

}
