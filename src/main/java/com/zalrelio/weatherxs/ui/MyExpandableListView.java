package com.zalrelio.weatherxs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

/*
 * Measures itself to the full height of its content, so the list
 * does not scroll on its own and can be placed inside a scrolling parent.
 */
public class MyExpandableListView extends ExpandableListView {


    public MyExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyExpandableListView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 536870911 is Integer.MAX_VALUE >> 2 and fits in the size bits of a MeasureSpec. With
        // AT_MOST, every row is measured.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(536870911, Integer.MIN_VALUE));
        // Storing the measured height in the layout params keeps the full height for later layout
        // passes.
        this.getLayoutParams().height = this.getMeasuredHeight();
    }

}
