/*
 * Supplies the activity's ViewModelStore as a function object, fetched from the activity whenever
 * invoked.
 */
package com.zalrelio.weatherxs

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ActivityViewModelStoreGetterB(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return this.activity.getViewModelStore()
    }
}
