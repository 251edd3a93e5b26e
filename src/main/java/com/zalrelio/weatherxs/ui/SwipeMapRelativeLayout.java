package com.zalrelio.weatherxs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import app.weather.Logger;

public final class SwipeMapRelativeLayout extends RelativeLayout {

    public static final Companion Companion = new Companion();
    /**
     * This is static, so one call to clacSwipeDist changes the step size for every instance. It
     * starts at 100 px.
     */
    private static int SWIPE_DISTANCE_THRESHOLD = 100;
    private SwipeStepListener mISwipeRelativeLayout;
    public static interface SwipeStepListener {
        void setStep(int step);
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public SwipeMapRelativeLayout(Context paramContext, AttributeSet attrs) {
        super(paramContext, attrs);
    }

    public SwipeMapRelativeLayout(Context paramContext) {
        super(paramContext);
    }

    public SwipeMapRelativeLayout(Context paramContext, AttributeSet attrs, int defStyleAttr) {
        super(paramContext, attrs, defStyleAttr);
    }

    /**
     * Divides the passed distance by the divider to get the step size in px.
     * Ignored when the distance is smaller than the current step size.
     *
     * @param distance The distance which should be stepped.
     * @param divider Divider to reach the step size in px depending on the screen size.
     */
    public final void clacSwipeDist(int distance, int divider) {
        // Example: distance 1080 with divider 6 sets the step size to 180. divider must not be 0,
        // because the integer division would throw.
        if(distance < SWIPE_DISTANCE_THRESHOLD) {
            return;
        } else {
            SWIPE_DISTANCE_THRESHOLD = distance/divider;
        }
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // This reports steps while children still receive the events. Returning false means the
        // gesture is never taken from them.
        onTouchEvent(ev);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent paramMotionEvent) {
        if (paramMotionEvent == null) {
            return false;
        }
        Logger.Companion logger = Logger.Companion;
        if(logger.getLOG()){
            logger.d("TouchEvent slide", "touch:"+paramMotionEvent.getAction());
        }

        // Step is the absolute screen x divided by the step size. Example: rawX 540 with a step
        // size of 180 gives step 3. A rawX of 0 is treated as 1, so its step truncates to 0.
        float step = ((paramMotionEvent.getRawX() == 0) ? 1f : paramMotionEvent.getRawX()) / SWIPE_DISTANCE_THRESHOLD;

        switch (paramMotionEvent.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if(mISwipeRelativeLayout != null) {
                    mISwipeRelativeLayout.setStep((int)step);
                }
                break;
            default:
                break;
        }
        // Returning true keeps this view receiving the rest of any gesture it handles.
        return true;
    }

    public final void setSwipeRelativeLayoutListener(SwipeStepListener listener) {
        mISwipeRelativeLayout = listener;
    }

    public void _$_clearFindViewByIdCache() {
    }
}
