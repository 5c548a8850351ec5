package com.allelor.org.angmarch.views;

import android.content.Context;
import android.widget.ListAdapter;

/**
 * Same hiding of the selected entry as NiceSpinnerAdapter, applied over any ListAdapter.
 */
public class NiceSpinnerAdapterWrapper extends NiceSpinnerBaseAdapter {

    private final ListAdapter mBaseAdapter;

    public NiceSpinnerAdapterWrapper(final Context context, final ListAdapter baseAdapter, final int textColor, final int backgroundSelector) {
        super(context, textColor, backgroundSelector);
        mBaseAdapter = baseAdapter;
    }

    @Override
    public int getCount() {
        // The selected entry is hidden, so one fewer row than the wrapped adapter has.
        return mBaseAdapter.getCount() - 1;
    }

    @Override
    public Object getItem(final int position) {
        // Shift past the hidden entry: with selected 1, positions 0,1,2 map to base items 0,2,3.
        return position >= mSelectedIndex ? mBaseAdapter.getItem(position + 1) : mBaseAdapter.getItem(position);
    }


    @Override
    public Object getItemInDataset(final int position) {
        // Uses the raw index into the wrapped adapter, without the skip.
        return mBaseAdapter.getItem(position);
    }
}
