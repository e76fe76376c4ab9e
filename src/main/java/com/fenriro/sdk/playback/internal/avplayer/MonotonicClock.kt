package com.fenriro.sdk.playback.internal.avplayer

import android.os.SystemClock

/**
 * The clock of the player's schedule, in microseconds on the uptime base of Handler messages.
 */
internal object MonotonicClock {
    val currentMonoUs: Long
        get() = SystemClock.uptimeMillis() * 1000L
}
