/*
 * setTags turns each tag string into a TextView with its own outlined background and a click
 * listener that holds its list index. onMeasure and onLayout share one flow routine,
 * placeChildren. The measuring pass runs it without placing anything, to get the height. The
 * layout pass runs it again with the final width and places each child. The usedWidth field
 * carries the widest row from the flow to setMeasuredDimension when the parent sets no width
 * limit.
 */
package com.allelor.widget.tagcloud;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Shows tags as outlined texts in rows that wrap at the view's width. Child i is the tag at
 * position i, and a tap reports that position.
 */
public class TagCloudView extends ViewGroup {

    public interface OnTagClickListener {
        void onTagClick(int position);
    }

    private OnTagClickListener onTagClickListener;
    /**
     * This is the gap in pixels both between tags in a row and between rows. 8dp is converted
     * once, when the view is constructed.
     */
    private int spacing;
    private int usedWidth;

    public TagCloudView(Context context) {
        this(context, null);
    }

    public TagCloudView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = dp(8);
    }

    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        this.onTagClickListener = onTagClickListener;
    }

    public void setTags(List<String> tags) {
        // Clearing first keeps child index equal to list position. setSelectedTags and the click
        // listeners both rely on that.
        removeAllViews();
        for (int i = 0; i < tags.size(); i++) {
            // Each listener needs its own fixed copy of the index. The loop variable changes, so
            // it cannot be captured.
            final int position = i;
            TextView tag = new TextView(getContext());
            tag.setText(tags.get(i));
            tag.setTextSize(14);
            tag.setTextColor(Color.rgb(0x66, 0x66, 0x66));
            tag.setPadding(dp(10), dp(5), dp(10), dp(5));
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setStroke(dp(1), Color.rgb(0xCC, 0xCC, 0xCC));
            background.setCornerRadius(dp(4));
            tag.setBackgroundDrawable(background);
            tag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, so it may be set before or after setTags.
                    // With none set, a tap does nothing.
                    if (onTagClickListener != null) {
                        onTagClickListener.onTagClick(position);
                    }
                }
            });
            addView(tag);
        }
    }

    /**
     * Rebuilds the tags and shows the text of each position marked true in red.
     */
    public void setSelectedTags(HashMap<Integer, Boolean> selectedTags, List<String> tags) {
        // Rebuilding every child resets all text to grey first, so red marks from an earlier call
        // do not linger.
        setTags(tags);
        for (int i = 0; i < tags.size(); i++) {
            // Boolean.TRUE.equals treats a missing key, a null value and false alike: that tag
            // keeps the grey text.
            if (Boolean.TRUE.equals(selectedTags.get(i))) {
                ((TextView) getChildAt(i)).setTextColor(Color.rgb(0xE5, 0x39, 0x35));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED width the flow never wraps, so all tags sit on one row. The width
        // reported then comes from usedWidth.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        // Children are measured at their natural size with no limit. A tag wider than the view is
        // therefore not shrunk.
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = placeChildren(width, false);
        // The height goes through resolveSize, so an EXACTLY spec overrides it and an AT_MOST spec
        // caps it.
        setMeasuredDimension(width == Integer.MAX_VALUE ? usedWidth : width,
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The flow runs again with placement on, at the width the parent actually gave.
        placeChildren(r - l, true);
    }

    /**
     * Flows the children left to right, starting a new row when the next tag does not fit, and
     * returns the height used; usedWidth is set to the widest row.
     */
    private int placeChildren(int width, boolean layout) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // x > getPaddingLeft() keeps at least one tag on every row, so an oversized tag sits
            // alone on its row. Example: width 300 with no padding, spacing 8, tags 100 wide. The
            // first tag sits at 0 and the second at 108, ending at 208. The third would span 216
            // to 316, which passes 300, so it wraps to x 0 and y rowHeight + 8.
            if (x > getPaddingLeft() && x + w > width - getPaddingRight()) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            if (layout) {
                child.layout(x, y, x + w, y + h);
            }
            // usedWidth includes the right padding but not the trailing spacing, which is only
            // added to x afterwards.
            usedWidth = Math.max(usedWidth, x + w + getPaddingRight());
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
        // With no children, rowHeight stays 0, so the result is just the top plus bottom padding.
        return y + rowHeight + getPaddingBottom();
    }

    private int dp(float value) {
        // Adding 0.5 before the cast rounds to the nearest pixel. Example: 5dp at density 1.5 is
        // 7.5, plus 0.5 gives 8.0, so 8.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
