/*
 * Pages a list of image URLs, one page per entry, leaving subclasses to create each page's view.
 * ViewPager calls setPrimaryItem many times for the same page, so the adapter remembers the last
 * position and only tells its two listeners when it changes. Pages must be the View itself, added
 * to the container, since isViewFromObject compares by identity and destroyItem removes the object
 * as a view.
 */
package com.allelor.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A pager over a list of image URLs, one page each. When the shown page changes, both kinds of
 * page listener hear its position.
 */
public abstract class BasePagerAdapter extends PagerAdapter {

    public interface PageSelectedListener {
        void onPageSelected(int position);
    }

    protected final Context mContext;
    protected final List<String> mResources;
    /**
     * Starting at -1 means the first page shown, position 0, always counts as a change and is
     * reported.
     */
    private int mCurrentPosition = -1;
    private PageSelectedListener mOnPageSelectedListener;
    private GalleryListeners.PageSelectedListener mPageSelectedListener;

    public BasePagerAdapter(Context context, List<String> resources) {
        mContext = context;
        mResources = resources;
    }

    public void setOnPageSelectedListener(PageSelectedListener listener) {
        mOnPageSelectedListener = listener;
    }

    public void setPageSelectedListener(GalleryListeners.PageSelectedListener listener) {
        mPageSelectedListener = listener;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Scrolls and layout passes repeat the call for the same page; returning here keeps the
        // listeners from hearing the same page twice.
        if (position == mCurrentPosition) {
            return;
        }
        mCurrentPosition = position;
        if (mOnPageSelectedListener != null) {
            mOnPageSelectedListener.onPageSelected(position);
        }
        if (mPageSelectedListener != null) {
            mPageSelectedListener.onPageSelected(position);
        }
    }

    @Override
    public int getCount() {
        return mResources.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem must be the page view itself for this identity
        // test to match.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast relies on the same rule: the key handed out for each page is its View.
        container.removeView((View) object);
    }
}
