/*
 * Extends LinearLayout so it can stop its children from receiving touches while still laying them
 * out and drawing them as usual. setChildClickable(false) makes the layout claim every touch
 * sequence for itself, while true, the default, lets touches through to the children.
 */
package com.allelor.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ChildClickableLinearLayout extends LinearLayout{
    private boolean childClickable=true;

    public ChildClickableLinearLayout(Context context) {
        super(context);
    }

    public ChildClickableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChildClickableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ChildClickableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Intercepts all touch events so children receive none while not clickable
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !childClickable;
    }

    /**
     * Takes effect on the next event the layout checks. If a gesture is already under way, the
     * child receives a cancel and loses the rest of it.
     */
    public void setChildClickable(boolean childClickable) {
        this.childClickable = childClickable;
    }
}
