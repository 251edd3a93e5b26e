/*
 * Hosts a MapFragment, tagged "map", in a bare FrameLayout so that tests can drive it without the
 * app's main activity.
 */
package com.zalrelio.weatherxs

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

/** Test-only host: shows MapFragment full screen, as MainActivity's radar destination does. */
class MapHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this).apply { id = CONTAINER }
        setContentView(root)
        // On recreation the fragment manager restores the fragment it already has, so a second one
        // is added only on first creation.
        if (savedInstanceState == null)
            // commitNow makes the fragment present as soon as onCreate returns, so tests can find
            // it by tag right after setup().
            supportFragmentManager.beginTransaction().add(CONTAINER, MapFragment(), "map").commitNow()
    }

    companion object {
        const val CONTAINER = 0x7e000001
    }
}
