// Stand-in for the wheel library's WheelView: a vertical wheel showing five items of its adapter
// (class a) with the current one in a highlighted middle row and the label beside it. Dragging moves
// the current item one row per item height; each change is reported to the listeners added with
// a(b). The public field a is the text size in pixels.
package com.kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;

    public int a;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<b> listeners = new ArrayList<b>();
    private a adapter;
    private boolean cyclic;
    private String label;
    private int currentItem;
    private float offset;
    private float lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        a = (int) (getResources().getDisplayMetrics().density * 15F);
    }

    public void setAdapter(a adapter) {
        this.adapter = adapter;
        currentItem = Math.max(0, Math.min(currentItem, adapter.getItemsCount() - 1));
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) {
            return;
        }
        // In this stub an index past either end of a non-cyclic wheel is clamped to the nearest
        // item and still counts as a change, while the wheel library's own setCurrentItem ignores
        // such an index and leaves the current item as it was.
        index = cyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (b listener : new ArrayList<b>(listeners)) {
                listener.a(this, old, index);
            }
        }
        invalidate();
    }

    /** Adds a listener told of every change of the current item. */
    public void a(b listener) {
        listeners.add(listener);
    }

    private int itemHeight() {
        return a * 2;
    }

    private String itemAt(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (cyclic && count > 0) {
            index = (index % count + count) % count;
        }
        return index >= 0 && index < count ? adapter.getItem(index) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(a);
        float textWidth = 0;
        for (int i = 0; adapter != null && i < adapter.getItemsCount(); i++) {
            textWidth = Math.max(textWidth, paint.measureText(adapter.getItem(i)));
        }
        // Room for the widest item in the middle and the label on the right.
        float width = textWidth + 2 * paint.measureText(label == null ? "" : label) + a;
        setMeasuredDimension(resolveSize((int) width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(itemHeight() * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        int h = itemHeight();
        paint.setTextSize(a);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.rgb(227, 242, 253));
        canvas.drawRect(0, centerY - h / 2f, getWidth(), centerY + h / 2f, paint);
        float baseline = -(paint.ascent() + paint.descent()) / 2;
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            String text = itemAt(currentItem + i);
            if (text != null) {
                paint.setFakeBoldText(i == 0);
                paint.setColor(i == 0 ? Color.rgb(13, 71, 161) : Color.GRAY);
                canvas.drawText(text, centerX, centerY + i * h + offset + baseline, paint);
            }
        }
        if (label != null) {
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(Color.rgb(13, 71, 161));
            canvas.drawText(label, getWidth() - getPaddingRight(), centerY + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int h = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                // Dragging down brings the earlier items into the middle row.
                while (offset >= h / 2f) {
                    offset -= h;
                    setCurrentItem(currentItem - 1);
                }
                while (offset <= -h / 2f) {
                    offset += h;
                    setCurrentItem(currentItem + 1);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing snaps the drawing straight back to the current row in this stub, with
                // no fling or settling scroll, whereas the library's wheel animates to rest after
                // a drag.
                offset = 0;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
