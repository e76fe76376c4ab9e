/*
 * Holds a time range whose start and end are each a window index plus a time within that window,
 * with a total carried alongside each, and tests whether a TimeBundle point falls inside it. The
 * six fields are mutable and are set by subclasses. Only the window and time values take part in
 * the range check.
 */
package com.fenriro.sdk.ve.effects

import com.fenriro.sdk.ve.domain.TimeBundle

open class BaseTimedEffect protected constructor(
    var startWindow: Int, var startTime: Int, var startTotal: Int,
    var endWindow: Int, var endTime: Int, var endTotal: Int
) {
    fun isNotFinished(): Boolean {
        // An effect counts as open-ended when either end coordinate holds the Int.MAX_VALUE
        // sentinel.
        return (endWindow == Int.MAX_VALUE) || endTime == Int.MAX_VALUE
    }

    /**
     * Example with start window 1, time 500 and end window 3, time 200: window 2 at any time is
     * true, window 1 at time 400 is false, and window 3 at time 200 is true.
     */
    fun isIncludesIn(timeBundle: TimeBundle): Boolean {
        val time = timeBundle.time
        val window = timeBundle.window

        val startWindow = startWindow
        val startTime = startTime
        val endWindow = endWindow
        val endTime = endTime

        // intermediate window
        if (window < endWindow && window >= (startWindow + 1)) {
            return true
        }

        val isStartWindow = window == startWindow
        val isFinishWindow = window == endWindow

        // same unique window
        if (isStartWindow && isFinishWindow) {
            // When the range fits in one window, both bounds are inclusive.
            if (time in startTime..endTime) {
                return true
            }

            // start window
        } else if (isStartWindow) {
            if (time >= startTime) {
                return true
            }

            // finish window
        } else if (isFinishWindow) {
            if (time <= endTime) {
                return true
            }
        }
        return false
    }

    override fun toString(): String {
        return ", startWindow = $startWindow, startTime = $startTime, startTotal = $startTotal, endWindow = $endWindow, endTime = $endTime, endTotal = $endTotal"
    }
}
