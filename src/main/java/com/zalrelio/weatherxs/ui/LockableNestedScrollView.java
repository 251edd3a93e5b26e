/*
 * Wraps NestedScrollView with a flag that turns off its touch handling. While scrollable is false,
 * both touch methods return false without calling the parent class, so it neither intercepts nor
 * consumes events, and drags do not scroll it.
 */
package com.zalrelio.weatherxs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public final class LockableNestedScrollView extends NestedScrollView {
    /**
     * Starts true, so the view scrolls normally until setScrollable(false) is called.
     */
    private boolean scrollable = true;

    public void _$_clearFindViewByIdCache() {
    }

    public LockableNestedScrollView(Context context) {
        super(context);
    }

    public LockableNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final boolean getScrollable() {
        return this.scrollable;
    }

    public final void setScrollable(boolean value) {
        this.scrollable = value;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result;
        if (this.scrollable) {
            result = super.onInterceptTouchEvent(ev);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result;
        if (this.scrollable) {
            result = super.onTouchEvent(ev);
        } else {
            // Returning false here means the event is not consumed by this view.
            result = false;
        }
        return result;
    }

}
