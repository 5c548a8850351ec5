// Stand-in for the image-indicator library's ImageIndicatorView: a banner that shows the given
// drawables in a ViewPager with a row of page dots at the bottom (centred for style 1, else at the
// right). setupLayoutByDrawable gives the images, a() shows them.
package com.panxw.android.imageindicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ImageIndicatorView extends FrameLayout {

    private final ViewPager pager;
    private final LinearLayout dots;
    private Integer[] drawables = new Integer[0];
    private int indicateStyle;

    public ImageIndicatorView(Context context) {
        this(context, null);
    }

    public ImageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dots = new LinearLayout(context);
        addView(dots, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markDot(position);
            }
        });
    }

    public void setupLayoutByDrawable(Integer[] drawables) {
        this.drawables = drawables;
    }

    public void setIndicateStyle(int style) {
        indicateStyle = style;
    }

    /** Shows the images and their dots, starting at the first. */
    public void a() {
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return drawables.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageResource(drawables[position]);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        int gap = (int) (4 * getResources().getDisplayMetrics().density);
        dots.removeAllViews();
        for (int i = 0; i < drawables.length; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(2 * gap, 2 * gap);
            lp.setMargins(gap, gap, gap, 2 * gap);
            dots.addView(new View(getContext()), lp);
        }
        ((LayoutParams) dots.getLayoutParams()).gravity =
                Gravity.BOTTOM | (indicateStyle == 1 ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT);
        dots.requestLayout();
        markDot(pager.getCurrentItem());
    }

    int getPageCount() {
        return drawables.length;
    }

    int getCurrentPage() {
        return pager.getCurrentItem();
    }

    void showPage(int position) {
        pager.setCurrentItem(position, true);
    }

    private void markDot(int position) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? Color.WHITE : Color.argb(160, 90, 90, 90));
            dots.getChildAt(i).setBackground(dot);
        }
    }
}
