/*
 * Builds the drop-down rows of NiceSpinner as plain padded TextViews, leaving subclasses to supply
 * the items. Each row's text is String.valueOf of getItem for its position. mSelectedIndex is
 * written by setSelectedIndex and read by the spinner and by subclasses to line popup rows up with
 * the dataset.
 */
package com.allelor.org.angmarch.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of the NiceSpinner drop-down: one text per item, in the given text colour and, when
 * backgroundSelector is not 0, on that background. mSelectedIndex is the dataset index shown in
 * the spinner itself.
 */
public abstract class NiceSpinnerBaseAdapter extends BaseAdapter {

    private final Context mContext;
    private final int mTextColor;
    private final int mBackgroundSelector;
    /**
     * It is protected so subclasses and NiceSpinner in the same package can read it when mapping
     * rows.
     */
    protected int mSelectedIndex;

    public NiceSpinnerBaseAdapter(Context context, int textColor, int backgroundSelector) {
        mContext = context;
        mTextColor = textColor;
        mBackgroundSelector = backgroundSelector;
    }

    /**
     * This returns the dataset item at a dataset index, as opposed to getItem, which works by
     * popup row.
     */
    public abstract Object getItemInDataset(int position);

    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
        // Notifying the change makes the popup rebuild its rows with the new item left out.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only this adapter's own rows come back as convertView, so the cast holds and a reused
        // row keeps its padding, size, colour and background.
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = new TextView(mContext);
            // 12 dp in pixels, for example 24 px at density 2.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    mContext.getResources().getDisplayMetrics());
            textView.setPadding(padding, padding, padding, padding);
            // setTextSize without a unit takes scaled pixels, so 14 follows the user's font size.
            textView.setTextSize(14);
            textView.setTextColor(mTextColor);
            if (mBackgroundSelector != 0) {
                textView.setBackgroundResource(mBackgroundSelector);
            }
        }
        // The text comes from the subclass's getItem, so the row shows whatever it maps this
        // position to.
        textView.setText(String.valueOf(getItem(position)));
        return textView;
    }
}
