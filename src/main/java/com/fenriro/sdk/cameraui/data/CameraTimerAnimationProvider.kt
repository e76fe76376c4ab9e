/*
 * Provides the countdown's view, runs a countdown for a TimerEntry, pauses or cancels it, and
 * reports through an AnimatorCallback.
 */
package com.fenriro.sdk.cameraui.data

import android.content.Context
import android.view.View
import com.fenriro.sdk.core.ui.AnimatorCallback

/**
 * The countdown animation shown before a timed recording.
 */
interface CameraTimerAnimationProvider {
    val isInProgress: Boolean

    fun provideView(context: Context): View

    fun animate(timerEntry: TimerEntry)

    fun cancel()

    fun pause()

    fun setCallback(callback: AnimatorCallback?)
}
