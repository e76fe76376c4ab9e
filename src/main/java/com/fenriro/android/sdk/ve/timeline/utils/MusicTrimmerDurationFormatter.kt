/*
 * Formats a duration in milliseconds as minutes, seconds and tenths, adding hours in front only
 * when they are non-zero; the locale is not used.
 */
package com.fenriro.android.sdk.ve.timeline.utils

import com.fenriro.sdk.core.data.DurationFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit

internal class MusicTrimmerDurationFormatter : DurationFormatter {

    override fun format(durationMs: Long, locale: Locale): String {
        var result = ""

        val hours = TimeUnit.MILLISECONDS.toHours(durationMs) % 24
        val min = TimeUnit.MILLISECONDS.toMinutes(durationMs) % 60
        val sec = TimeUnit.MILLISECONDS.toSeconds(durationMs) % 60
        // Tenths are truncated, not rounded: 1,299 ms gives 1. Hours wrap at 24.
        val milliseconds = (durationMs % 1_000) / 100
        if (hours != 0L) {
            result = "%d:%02d:%02d.%d".format(hours, min, sec, milliseconds)
        } else {
            result = "%d:%02d.%d".format(min, sec, milliseconds)
        }
        return result
    }
}
