package com.fenriro.sdk.core.ui

/**
 * Recording speed as a playback rate multiplier, e.g. X2 records a clip that plays twice as fast.
 */
data class Speed(val value: Float) {

    /**
     * The inverse rate, e.g. 0.5 for X2: audio played at this rate during recording sounds right
     * once the clip is played at [value].
     */
    val opposite: Speed
        get() = Speed(1f / value)

    companion object {
        val X05 = Speed(0.5f)
        val X1 = Speed(1f)
        val X2 = Speed(2f)
        val X3 = Speed(3f)
    }
}
