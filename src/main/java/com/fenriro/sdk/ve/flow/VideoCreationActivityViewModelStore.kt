/*
 * Callable returning the given activity's view model store on each call, without caching it.
 */
package com.fenriro.sdk.ve.flow

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class VideoCreationActivityViewModelStore(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
