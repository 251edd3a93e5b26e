/*
 * Loops alert titles on the home screen: each end of the animation set shows the next alert and
 * starts the set again.
 */
package com.zalrelio.weatherxs

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.zalrelio.weatherxs.common.AlertsViewModel

class AlertCycleListener(val fragment: HomeFragment, private val limit: Int) : AnimatorListenerAdapter() {
    // show the next alert title and restart the animation
    override fun onAnimationEnd(animation: Animator) {
        fragment.iterAlertsPrev++
        fragment.iterAlertsPrev = fragment.iterAlertsPrev % limit
        fragment.setAlertTitle(fragment.iterAlertsPrev, AlertsViewModel.alertsList)
        fragment.animatorSet.start()
    }
}
