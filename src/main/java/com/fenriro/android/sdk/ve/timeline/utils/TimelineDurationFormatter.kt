/*
 * Formats a duration as minutes, seconds and one rounded tenths digit, with hours only when
 * non-zero. It rounds the tenths and then carries any overflow upward through seconds, minutes and
 * hours by hand.
 */
package com.fenriro.android.sdk.ve.timeline.utils

import com.fenriro.sdk.core.data.DurationFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

internal class TimelineDurationFormatter : DurationFormatter {

    override fun format(durationMs: Long, locale: Locale): String {
        var result = ""
        // Rounding can reach 10. For example, 59,960 ms gives 9.6, then 10, which resets to 0.
        // Seconds 59+1 become 60, which wraps to 0 and carries, so the result reads "1:00.0".
        var centiseconds = ((durationMs % 1_000) / 100f).roundToLong()
        var increment = centiseconds == 10L
        // rounding up to a full second carries over into the larger units
        if (increment) centiseconds = 0L
        var seconds = TimeUnit.MILLISECONDS.toSeconds(durationMs) % 60 + if (increment) 1 else 0
        increment = seconds >= 60L
        if(increment) seconds %= 60
        var minutes = TimeUnit.MILLISECONDS.toMinutes(durationMs) % 60 + if (increment) 1 else 0
        increment = minutes == 60L
        if(increment) minutes %= 60
        // The carried hour is added before the wrap, so 23:59:59.96 rolls over to 0 and prints
        // without hours.
        val hours = (TimeUnit.MILLISECONDS.toHours(durationMs) + if (increment) 1 else 0) % 24
        if (hours != 0L) {
            result = "%d:%02d:%02d.%d".format(hours, minutes, seconds, centiseconds)
        } else {
            result = "%d:%02d.%d".format(minutes, seconds, centiseconds)
        }
        return result
    }
}
