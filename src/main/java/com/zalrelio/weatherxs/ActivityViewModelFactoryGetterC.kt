/*
 * Supplies the activity's default ViewModel factory as a function object, read from the activity
 * on each invocation.
 */
package com.zalrelio.weatherxs

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class ActivityViewModelFactoryGetterC(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return this.activity.getDefaultViewModelProviderFactory()
    }
}
