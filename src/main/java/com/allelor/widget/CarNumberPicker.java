/*
 * Extends NumberPicker so that its inner text field is drawn in black at size 18, applied as the
 * picker adds its child views. Every addView overload ends in the three-argument one, so the
 * styling runs whichever overload is used, and repeated calls set the same values again.
 */
package com.allelor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.allelor.R;

public class CarNumberPicker extends NumberPicker {
    public CarNumberPicker(Context context) {
        super(context);
    }

    public CarNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CarNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child) {
        addView(child, null);
        setNumberPicker(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        setNumberPicker(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        addView(child, -1, params);
        setNumberPicker(child);
    }

    // Styles the picker's internal input field
    public void setNumberPicker(View child) {
        // Only the EditText child is changed, and other children keep the platform style.
        // setTextSize(18f) is in scaled pixels.
        if (child instanceof EditText) {
            ((TextView) child).setTextColor(getResources().getColor(R.color.black));
            ((TextView) child).setTextSize(18.0f);
        }
    }
}
