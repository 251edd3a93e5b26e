/*
 * A ViewPager that sizes itself to its tallest page, lets swiping be switched off and draws pages
 * through a zoom-out transformer. Both constructors install ZoomOutPageTransformer with reverse
 * drawing order, so pages are drawn last to first. setSwipeable sets a flag that both touch
 * handlers check first. When the flag is false they return false, so the pager neither intercepts
 * nor consumes touches. An IllegalArgumentException from the superclass touch handling is printed,
 * and the event is reported as unhandled.
 */
package com.zalrelio.weatherxs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public final class ViewPagerWrapContent extends ViewPager {

    /**
     * Starts true, so a new pager swipes until setSwipeable(false) is called.
     */
    private boolean mSwipeable = true;

    public void _$_clearFindViewByIdCache() {
    }

    public ViewPagerWrapContent(Context context) {
        super(context);

        this.setPageTransformer(true, new ZoomOutPageTransformer());
    }

    public ViewPagerWrapContent(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setPageTransformer(true, new ZoomOutPageTransformer());

    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(!mSwipeable) {
            return false;
        } else {
            boolean result;
            try {
                result = super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                result = false;
            }

            return result;
        }
    }

    public void setSwipeable(boolean swipeable) {
        this.mSwipeable = swipeable;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!mSwipeable) {
            return false;
        } else {
            boolean result;
            try {
                result = super.onTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                result = false;
            }

            return result;
        }
    }

    // Sizes the pager to the height of its tallest child.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pager first measures as usual. Each child is then re-measured with an unspecified
        // height so it reports its natural height, and the tallest wins; pages of 120 and 200 px
        // give 200.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int maxHeight = 0;
        int height = 0;
        int children = this.getChildCount();

        for(int i = 0; i < children; ++i) {
            View child = this.getChildAt(i);
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = child.getMeasuredHeight();
            if(h > maxHeight) {
                maxHeight = h;
            }
        }

        // With no children, or only zero-height ones, height stays 0 and the pager is measured
        // exactly 0 tall.
        if(maxHeight != 0) {
            height = maxHeight;
        }

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    // Shrinks and fades pages as they move away from the centre.
    public static final class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        public static final ViewPagerWrapContent.ZoomOutPageTransformer.Companion Companion = new ViewPagerWrapContent.ZoomOutPageTransformer.Companion();
        private static final float MIN_SCALE = 0.85F;
        private static final float MIN_ALPHA = 0.5F;

        public ZoomOutPageTransformer() {
            super();
        }

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();
            if((double)position < -1.0D) {
                view.setAlpha(0.0F);
            } else if((double)position <= 1.0D) {
                // Within one page of centre the scale falls linearly to a floor of 0.85; position
                // -0.1 gives 0.9, and position 0.5 gives 0.85.
                float scaleFactor = Math.max(0.85F, 1.0F - Math.abs(position));
                float vertMargin = (float)pageHeight * (1.0F - scaleFactor) / 2.0F;
                float horzMargin = (float)pageWidth * (1.0F - scaleFactor) / 2.0F;
                if(position < 0.0F) {
                    // Each page is pulled back toward the centre. For a 1000 by 600 page at scale
                    // 0.9, horzMargin is 50, vertMargin is 30, and the shift is 35 px.
                    view.setTranslationX(horzMargin - vertMargin / 2.0F);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2.0F);
                }

                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
                // Alpha maps scale 0.85..1 onto 0.5..1 by dividing by 1 minus 0.85 in float, so
                // scale 0.9 gives about 0.67. These literals drive the maths, not MIN_SCALE and
                // MIN_ALPHA.
                view.setAlpha(0.5F + (scaleFactor - 0.85F) / 0.14999998F * 0.5F);
            } else {
                view.setAlpha(0.0F);
            }

        }

        public static final class Companion {
            private Companion() {
            }
        }
    }
}
