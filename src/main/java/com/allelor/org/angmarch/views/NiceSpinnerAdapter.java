package com.allelor.org.angmarch.views;

import android.content.Context;

import java.util.List;

/**
 * Drop-down adapter that hides the currently selected item, so the list never offers the choice
 * already shown.
 */
public class NiceSpinnerAdapter<T> extends NiceSpinnerBaseAdapter {

    private final List<T> mItems;

    public NiceSpinnerAdapter(final Context context, final List<T> items, final int textColor, final int backgroundSelector) {
        super(context, textColor, backgroundSelector);
        mItems = items;
    }

    @Override
    public int getCount() {
        // One entry, the selected one, is hidden, so the count is one less than the list size.
        return mItems.size() - 1;
    }

    @Override
    public T getItem(final int position) {
        // Positions at or after mSelectedIndex skip the hidden item; e.g. selected 2, position 2
        // returns item 3.
        return position >= mSelectedIndex ? mItems.get(position + 1) : mItems.get(position);
    }

    @Override
    public T getItemInDataset(final int position) {
        return mItems.get(position);
    }

}
