/*
 * Shows a drawable through its own Matrix: fitImage scales it to fit the view and centres it
 * whenever the drawable or the view size changes, resetting zoom to 1. A ScaleGestureDetector
 * multiplies the zoom, clamped to 1 to 4, around the pinch focus. onTouchEvent pans by the move of
 * the pointers' average point while zoomed. keepInView runs after each scale and pan so the
 * picture never leaves a gap on an axis where it is larger than the view. The parent is told to
 * hold off intercepting during pinches and zoomed drags that are not yet at an edge.
 */
package com.allelor.touchgallery.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture, in MATRIX scale type, is fitted to the view and can be pinched up
 * to 4x and dragged while zoomed. While zoomed it keeps the drag from its parent pager until the
 * picture's edge is reached. Other scale types behave as a plain ImageView.
 */
public class TouchImageView extends ImageView {
    /**
     * This is the maximum magnification relative to the fitted size, not to the drawable's pixels.
     */
    private static final float MAX_ZOOM = 4f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Zoom is relative to the fitted scale, so 1 means fitted; it is reset only by fitImage.
     */
    private float zoom = 1f;
    /**
     * lastX and lastY hold the previous average pointer position, used as the drag origin.
     */
    private float lastX, lastY;
    /**
     * The pointer count of the last event lets a finger added or lifted re-anchor the drag instead
     * of jumping.
     */
    private int lastPointerCount;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is clamped so the zoom stays between 1 and 4. At zoom 3 a factor of
                // 1.5 becomes 4/3, giving zoom 4; at zoom 1.2 a factor of 0.5 becomes 1/1.2,
                // giving zoom 1.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // A pinch off-centre can push an edge inward; keepInView pulls it back.
                keepInView();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Scales the picture to fit the view, centred, and forgets any zoom. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // matrix can still be null here because ImageView's constructor may set a drawable before
        // this class's field initialisers run. Zero sizes mean the view is not laid out yet, and
        // onSizeChanged retries later.
        if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
        // The smaller ratio fits the whole picture. A 540x540 drawable in a 1080x1920 view gives
        // min(2, 3.56), so 2.
        float fit = Math.min(getWidth() / dw, getHeight() / dh);
        matrix.setScale(fit, fit);
        // Continuing that example, the picture is 1080x1080 and moves down (1920-1080)/2 = 420 px.
        matrix.postTranslate((getWidth() - dw * fit) / 2, (getHeight() - dh * fit) / 2);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    private RectF imageRect() {
        Drawable drawable = getDrawable();
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        return rect;
    }

    /** Centres the picture on an axis where it is smaller than the view, else closes any gap. */
    private void keepInView() {
        RectF rect = imageRect();
        // When wider than the view, a left gap of 50 gives -50 and a right gap of 30 gives +30, so
        // the nearer edge is closed.
        float dx = rect.width() <= getWidth() ? (getWidth() - rect.width()) / 2 - rect.left
                : Math.min(0, -rect.left) + Math.max(0, getWidth() - rect.right);
        float dy = rect.height() <= getHeight() ? (getHeight() - rect.height()) / 2 - rect.top
                : Math.min(0, -rect.top) + Math.max(0, getHeight() - rect.bottom);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a MATRIX scale type or a drawable, the touch goes to the plain ImageView.
        if (getScaleType() != ScaleType.MATRIX || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        // Using the average of all pointers lets one or two fingers pan the same way.
        float x = 0, y = 0;
        int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= count;
        y /= count;
        // The drag origin is reset on a new gesture or when the finger count changes, so adding a
        // finger causes no jump.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || count != lastPointerCount) {
            lastX = x;
            lastY = y;
            lastPointerCount = count;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = x - lastX;
            RectF rect = imageRect();
            // Dragging right with the left edge already at or past the view's left edge, or left
            // with the right edge at or before the view's right edge, means there is nothing more
            // to show that way.
            boolean atEdge = dx > 0 ? rect.left >= 0 : rect.right <= getWidth();
            // Pinches and zoomed drags away from an edge keep the pager from taking the gesture.
            // At zoom 1, or at an edge, the pager may swipe.
            getParent().requestDisallowInterceptTouchEvent(count > 1 || (zoom > 1f && !atEdge));
            // Only a zoomed picture pans; at zoom 1 it stays fitted.
            if (zoom > 1f) {
                matrix.postTranslate(dx, y - lastY);
                keepInView();
            }
            lastX = x;
            lastY = y;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Clearing the count makes the next gesture's first event re-anchor even if it arrives
            // without ACTION_DOWN.
            lastPointerCount = 0;
        }
        return true;
    }
}
