/*
 * Makes the home layout visible the moment its animation starts, so it can stay hidden until then;
 * the end and repeat callbacks do nothing.
 */
package com.zalrelio.weatherxs

import android.view.View
import android.view.animation.Animation
import android.widget.LinearLayout
import app.callbacks.ViewIds

class HomeLayoutAnimationListener(val fragment: HomeFragment) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation?) {
        fragment.rootView.findViewById<LinearLayout>(ViewIds.homeLayout).visibility = View.VISIBLE
    }

    override fun onAnimationEnd(animation: Animation?) {}
    override fun onAnimationRepeat(animation: Animation?) {}
}
