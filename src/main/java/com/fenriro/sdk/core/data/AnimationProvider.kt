package com.fenriro.sdk.core.data

import android.content.Context
import android.view.View
import com.fenriro.sdk.core.ui.AnimatorCallback

/**
 * Makes the view of an animation (such as a countdown before recording) and runs it; the
 * callback hears its start, end and cancel.
 */
interface AnimationProvider {
    fun provideView(context: Context): View

    fun setCallback(callback: AnimatorCallback)

    fun animate()

    fun cancel()
}
