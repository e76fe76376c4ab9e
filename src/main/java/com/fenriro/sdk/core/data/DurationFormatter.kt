package com.fenriro.sdk.core.data

import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Turns a duration into the text shown for it. `DurationFormatter()` gives the plain clock form
 * used by the gallery, drafts, camera and hands-free screens.
 */
interface DurationFormatter {

    fun format(durationMs: Long, locale: Locale = Locale.getDefault()): String

    companion object {
        operator fun invoke(): DurationFormatter = ClockDurationFormatter
    }
}

/**
 * Whole seconds, truncated: 59_999 ms gives "0:59", 61_000 ms "1:01" and 3_723_000 ms "1:02:03".
 * A negative duration counts as 0.
 */
private object ClockDurationFormatter : DurationFormatter {
    override fun format(durationMs: Long, locale: Locale): String {
        val totalSec = TimeUnit.MILLISECONDS.toSeconds(durationMs.coerceAtLeast(0))
        val hours = totalSec / 3600
        val minutes = totalSec / 60 % 60
        val seconds = totalSec % 60
        return if (hours > 0) {
            String.format(locale, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(locale, "%d:%02d", minutes, seconds)
        }
    }
}
