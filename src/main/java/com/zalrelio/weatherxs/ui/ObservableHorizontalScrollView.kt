/*
 * Forwards each horizontal scroll change to at most one registered listener, passing this view and
 * the new offsets once the base HorizontalScrollView has handled the scroll.
 */
package com.zalrelio.weatherxs.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

/**
 * HorizontalScrollView that reports its scroll changes to an [OnScrollChangedListener].
 */
class ObservableHorizontalScrollView : HorizontalScrollView {
    /**
     * Holds the single listener; a later set call replaces the earlier one, and while it is null
     * scroll changes are not reported.
     */
    private var mOnScrollChangedListener: OnScrollChangedListener? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onScrollChanged(
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {

        // Super runs first so the base view finishes its scroll handling before the listener sees
        // the new position.
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY)
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener!!.onScrollChanged(this, scrollX, scrollY)
        }
    }

    fun setOnScrollChangedListener(l: OnScrollChangedListener) {
        mOnScrollChangedListener = l
    }

    interface OnScrollChangedListener {
        fun onScrollChanged(
            v: ObservableHorizontalScrollView,
            scrollX: Int,
            scrollY: Int
        )
    }
}
