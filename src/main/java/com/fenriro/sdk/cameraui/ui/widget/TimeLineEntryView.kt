/*
 * The bar's width is durationMs times msPerPixel. Every change to the duration or the scale goes
 * through setDuration, which rewrites the layout width.
 */
package com.fenriro.sdk.cameraui.ui.widget

import android.content.Context
import android.view.View

/**
 * One recorded segment on [TimeLineRecorderView]: a bar as wide as its duration.
 */
class TimeLineEntryView(context: Context) : View(context) {

    var msPerPixel = 0.0
    var cornerRadius = 0
    var color = 0
        set(value) {
            field = value
            setBackgroundColor(value)
        }
    var durationMs = 0L
        private set
    private var availableDurationMs = 0L

    fun start(availableDurationMs: Long) {
        this.availableDurationMs = availableDurationMs
        setDuration(0)
    }

    fun setRecordingProgress(progressMs: Long) {
        // Clamped to the length given to start: with 5000 ms available, a progress of 6000 keeps
        // the bar at 5000.
        setDuration(minOf(progressMs, availableDurationMs))
    }

    fun stop(minDurationMs: Long) {
        if (durationMs < minDurationMs) setDuration(minDurationMs)
    }

    fun adjustRecordedTime(recordedDurationMs: Long) {
        setDuration(recordedDurationMs)
    }

    fun setDuration(durationMs: Long) {
        this.durationMs = durationMs
        // Leaves the width alone while layoutParams is null, but durationMs is still stored.
        layoutParams = layoutParams?.apply { width = (durationMs * msPerPixel).toInt() }
    }

    fun applyRation(ratio: Double) {
        msPerPixel *= ratio
        setDuration(durationMs)
    }
}
