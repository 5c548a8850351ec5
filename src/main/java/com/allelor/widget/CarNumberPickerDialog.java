/*
 * A dialog lets the user pick a number from 1 to 10 and writes the confirmed value into the
 * TextView given at construction. onCreate inflates the layout, then initViews finds the picker
 * and buttons and sets the range and starting value. bindListeners then attaches one shared click
 * listener to both buttons and recolours the picker's divider. That order is required, because
 * bindListeners uses fields that only initViews assigns. Confirm copies the picker value into the
 * target and dismisses, while cancel only dismisses.
 */
package com.allelor.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.allelor.R;

import java.lang.reflect.Field;

public class CarNumberPickerDialog extends Dialog implements NumberPicker.Formatter{
    private TextView cancelButton;
    private TextView confirmButton;
    private CarNumberPicker numberPicker;
    private TextView targetText;

    /**
     * The target is only stored here; every view field stays null until onCreate runs.
     */
    public CarNumberPickerDialog(Context context, int themeResId, TextView target) {
        super(context, themeResId);
        targetText= target;
    }

    private void initViews() {
        numberPicker= (CarNumberPicker) findViewById(R.id.numberPicker);
        // The range must be set before setValue, so that the start value 5 falls inside 1..10.
        numberPicker.setMaxValue(10);//设置中间的选择器的最大值
        numberPicker.setMinValue(1);//设置中间的选择器的最小值
        numberPicker.setValue(5);//设置中间选择器的初始值
        cancelButton= (TextView) findViewById(R.id.cancel);
        confirmButton= (TextView) findViewById(R.id.confirm);
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        tintDivider(numberPicker);
    }

    /**
     * 修改picker中间的那条线的颜色
     *通过反射的方法
     */
    public void tintDivider(NumberPicker picker) {
        // Only fields declared by NumberPicker itself are scanned, not those of the
        // CarNumberPicker subclass. If no field is named mSelectionDivider, nothing changes. If
        // the reflective set fails, the stack trace is printed and the default divider stays.
        Field[] numberPickerFields = NumberPicker.class.getDeclaredFields();
        for (Field field : numberPickerFields) {
            if (field.getName().equals("mSelectionDivider")) {
                field.setAccessible(true);
                try {
                    field.set(picker, new ColorDrawable(picker.getResources().getColor(R.color.lightGrey)));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Stops after the first matching field, since there is at most one field with that
                // name.
                break;
            }
        }
    }

    private View.OnClickListener clickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.cancel:
                    dismiss();
                    break;
                case R.id.confirm:
                    // Writes the picker value as a plain decimal string, so a value of 5 appears
                    // as "5".
                    targetText.setText(numberPicker.getValue() + "");
                    dismiss();
                    break;
            }
        }
    };

    /**
     * Adds a leading zero to values below 10, so 7 becomes "07" while 10 stays "10".
     */
    @Override
    public String format(int value) {
        String tmpStr = String.valueOf(value);
        if (value < 10) {
            tmpStr = "0" + tmpStr;
        }
        return tmpStr;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_car_picker);
        initViews();
        bindListeners();
    }
}
