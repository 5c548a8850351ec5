/*
 * AlertDialog that shows a title and message in the custom toast layout and closes when tapped.
 * The static show3 and show2 factories build it with the updateDialog style and show it; show2
 * also stores a SkipCallback. The layout is set in onCreate, which runs when the dialog is first
 * shown, so the title and message passed to the constructor are applied there. A tap on the root
 * or the inner layout calls the callback's skip(), if there is one, before dismissing.
 */
package com.allelor.util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allelor.R;
import com.allelor.callback.SkipCallback;

public class ToastDialog extends AlertDialog {

	/**
	 * Null for dialogs built through show3, which is why both click handlers check it.
	 */
	private SkipCallback listener;
	private TextView messageView;
	private TextView titleView;

	/**
	 * Held until onCreate puts them on the views, which do not exist when the constructor runs.
	 */
	private String message;
	private String title;
	private RelativeLayout rootLayout;
	private LinearLayout clickLayout;
	
	public ToastDialog(Context context, int theme, String message,String title) {
		super(context, theme);
		this.message = message;
		this.title = title;
	}
	public ToastDialog(Context context, int theme, String message,String title,SkipCallback listener) {
		super(context, theme);
		this.listener = listener;
		this.message = message;
		this.title = title;
	}
	/**
	 * 显示带标题和内容的提示框
	 * 
	 * @param context
	 * @param title
	 * @param message
	 */
	public static void show3(Context context,String title, String message) {
		// The context must be able to host a dialog window, such as an Activity.
		ToastDialog dialog = new ToastDialog(context,
				R.style.updateDialog, message,title);
		dialog.show();
	}
	/**
	 * 显示提示框，点击后回调 listener
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param listener
	 */
	public static void show2(Context context,String title, String message, SkipCallback listener) {
		ToastDialog dialog = new ToastDialog(context,
				R.style.updateDialog, message,title,listener);
		dialog.show();
	}
	// Other names for show3 (no callback) and show2 (callback on tap).
	public static void show(Context context, String title, String message) { show3(context, title, message); }
	public static void showMessage(Context context, String title, String message) { show3(context, title, message); }
	public static void showDialog(Context context, String title, String message) { show3(context, title, message); }
	public static void show(Context context, String title, String message, SkipCallback listener) { show2(context, title, message, listener); }
	public static void showWithCallback(Context context, String title, String message, SkipCallback listener) { show2(context, title, message, listener); }
	public static void showMessageWithCallback(Context context, String title, String message, SkipCallback listener) { show2(context, title, message, listener); }
	/**
	 * Sets or clears the fullscreen and no-limits window flags together; onCreate passes false,
	 * which keeps the status bar visible.
	 */
	private void setFullscreen(boolean fullscreen) {
		if (fullscreen) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.toast);
		setFullscreen(false);

		messageView = (TextView) findViewById(R.id.toast_txt);
		titleView = (TextView) findViewById(R.id.toast_title);
		rootLayout = (RelativeLayout) findViewById(R.id.rl_toast);
		clickLayout = (LinearLayout) findViewById(R.id.ly_toast);
		messageView.setText(message);
		titleView.setText(title);
		// skip() runs before dismiss(), so the callback is called while the dialog is still
		// showing.
		clickLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 if (listener!=null) {
					 listener.skip();
				}
				 dismiss();
			}
		});
		// The root gets the same handler, so tapping anywhere on the dialog content has the same
		// effect as tapping the inner layout.
		rootLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 if (listener!=null) {
					 listener.skip();
				}
				 dismiss();
			}
		});
	}
}
