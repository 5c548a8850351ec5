/*
 * Shows the chosen item as its own text and drops down a modal ListPopupWindow anchored to itself
 * when tapped. attachDataSource must run first: it keeps the list, wraps it in a
 * NiceSpinnerAdapter, hands that to the popup and shows index 0. A tap in the popup maps the row
 * back to a list index, shows that item, closes the popup and reports the index. Until a list is
 * attached, or while it is empty, taps do nothing.
 */
package com.allelor.org.angmarch.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * A text that shows the chosen item and, when tapped, drops down the other items. Choosing one
 * shows it and reports its index in the attached list to the OnItemSelectedListener.
 */
public class NiceSpinner extends TextView {

    /**
     * The list is kept here because the shown text is read from it, not from the adapter.
     */
    private List<?> mItems;
    private NiceSpinnerBaseAdapter mAdapter;
    private ListPopupWindow mPopup;
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener;

    public NiceSpinner(Context context) {
        this(context, null);
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards the tap before attachDataSource has run and when the attached list is
                // empty.
                if (mAdapter != null && mAdapter.getCount() > 0) {
                    mPopup.show();
                }
            }
        });
        mPopup = new ListPopupWindow(context);
        mPopup.setAnchorView(this);
        mPopup.setModal(true);
        mPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drop-down hides the shown item, so later rows sit one index lower.
                int index = position >= mAdapter.mSelectedIndex ? position + 1 : position;
                // With item 2 shown, row 1 is item 1 and row 2 is item 3.
                setSelectedIndex(index);
                mPopup.dismiss();
                if (mOnItemSelectedListener != null) {
                    // The list index is passed as both position and id; parent and view are the
                    // popup's list and row.
                    mOnItemSelectedListener.onItemSelected(parent, view, index, index);
                }
            }
        });
    }

    public <T> void attachDataSource(List<T> items) {
        mItems = items;
        // The text colour is dark grey (0x33 in each channel), and the 0 selector leaves rows with
        // no background.
        mAdapter = new NiceSpinnerAdapter<T>(getContext(), items, Color.rgb(0x33, 0x33, 0x33), 0);
        mPopup.setAdapter(mAdapter);
        // Attaching shows the first item but does not call the listener.
        setSelectedIndex(0);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    private void setSelectedIndex(int index) {
        mAdapter.setSelectedIndex(index);
        // On an empty list, index 0 is never read, so there is no out-of-range access.
        setText(mItems.isEmpty() ? "" : String.valueOf(mItems.get(index)));
    }
}
