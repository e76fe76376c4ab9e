package com.fenriro.sdk.cameraui.data

/**
 * A countdown before recording starts; 0 ms means no countdown.
 */
data class TimerEntry(val durationMs: Long)
