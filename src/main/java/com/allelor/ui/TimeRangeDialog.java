/*
 * Shows two hour pickers built the same way by initPicker and, on confirm, passes their two values
 * to the callback and then closes; cancel closes without calling it. initPicker looks its picker
 * up in the layout, so it can only run after setContentView, and the confirm listener reads the
 * pickers' values only at the moment of the click.
 */
package com.allelor.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.allelor.R;
import com.allelor.callback.RangeCallback;

/**
 * Picks a start and an end hour, each 1 to 24, where 24 stands for midnight and is shown as
 * 00:00; 24 to 24 means the whole day. Confirm reports the pair through the RangeCallback.
 */
public class TimeRangeDialog extends Dialog {

    private RangeCallback callback;

    public TimeRangeDialog(Context context, int theme, RangeCallback callback) {
        super(context, theme);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_time_range);
        final NumberPicker startPicker = initPicker(R.id.start_hour);
        final NumberPicker endPicker = initPicker(R.id.end_hour);
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback gets the raw picker values 1 to 24, not the labels, so a start of
                // midnight arrives as 24 rather than 0.
                callback.onRangeChanged(startPicker.getValue(), endPicker.getValue());
                dismiss();
            }
        });
    }

    private NumberPicker initPicker(int id) {
        String[] labels = new String[24];
        for (int hour = 1; hour <= 24; hour++) {
            // Value v shows labels[v - 1]: value 13 gives "13:00", and value 24 gives 24 % 24 = 0,
            // so it shows "00:00".
            labels[hour - 1] = String.format("%02d:00", hour % 24);
        }
        NumberPicker picker = (NumberPicker) findViewById(id);
        picker.setMinValue(1);
        picker.setMaxValue(24);
        picker.setDisplayedValues(labels);
        // Both pickers open on 24, so confirming without scrolling reports 24 to 24.
        picker.setValue(24);
        // Keeps the picker's inner text field from taking focus, so hours are chosen by scrolling
        // rather than typed.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return picker;
    }
}
