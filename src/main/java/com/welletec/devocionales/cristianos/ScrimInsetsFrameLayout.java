/*
 * Paints a drawable over the system window insets of a FrameLayout. fitSystemWindows stores the
 * insets and turns drawing on when a drawable was set. draw then paints that drawable in four
 * strips along the edges, after the children have drawn. The drawable comes from XML attributes
 * read in the constructors, and has this view as its callback only while the view is attached.
 */
package com.welletec.devocionales.cristianos;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to its internal view's fitSystemWindows(...),
 * i.e. the area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Painted over the four inset strips. It is read from the insetForeground attribute of the
     * ScrimInsetsFrameLayout styleable.
     */
    private Drawable scrimDrawable;

    /**
     * Copy of the last insets; it is null until fitSystemWindows first runs, and draw paints
     * nothing while it is null.
     */
    private Rect systemInsets;

    /**
     * Reused for each of the four strips, so draw allocates no Rect per frame.
     */
    private Rect scrimBounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0);
    }

    /**
     * The two-argument constructor passes 0 here as defStyle.
     */
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = context.obtainStyledAttributes(attrs,
            R.styleable.ScrimInsetsFrameLayout,
            defStyle,
            0);

        if (array == null) {
            return;
        }

        // Read before recycle, because a recycled TypedArray must not be read again.
        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        array.recycle();

        // Drawing stays off until fitSystemWindows switches it on for a non-null drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (systemInsets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Offsets the scroll position so the strips stay at the view's visible edges while its
            // content scrolls; the save and restore undo this afterwards.
            canvas.translate(getScrollX(), getScrollY());

            scrimBounds.set(0, 0, width, systemInsets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - systemInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // The side strips run only between the top and bottom strips, so each corner is
            // painted once; e.g. a 1080x1920 view with top 63 and bottom 126 gives a left strip
            // from y 63 to 1794.
            scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height
                - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied, so later changes to the caller's Rect leave the stored insets unchanged.
        systemInsets = new Rect(insets);

        setWillNotDraw(scrimDrawable == null);

        ViewCompat.requestApplyInsets(this);

        // Returning true consumes the insets; super is not called, so no padding is applied for
        // them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // Lets the drawable ask this view to redraw; the callback is cleared on detach so the
            // drawable keeps no reference to a detached view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Replaces any earlier listener; null is accepted.
     */
    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
