/*
 * Converts media timestamps among nanoseconds, microseconds, milliseconds and seconds through
 * static methods that Java calls directly.
 */
package com.fenriro.sdk.core.ext

import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Conversions between the time units that the media code mixes: whole units truncate, seconds
 * are fractional.
 */
object CoreTimeUtils {

    private const val NANOS_PER_SECOND = 1_000_000_000.0
    private const val MILLIS_PER_SECOND = 1_000.0

    /**
     * TimeUnit conversions truncate toward zero, so 1999 us gives 1 ms, and on overflow they
     * saturate at Long.MIN_VALUE or Long.MAX_VALUE.
     */
    @JvmStatic
    fun micro2milli(timeUs: Long): Long = TimeUnit.MICROSECONDS.toMillis(timeUs)

    @JvmStatic
    fun milli2micro(timeMs: Long): Long = TimeUnit.MILLISECONDS.toMicros(timeMs)

    @JvmStatic
    fun milli2nano(timeMs: Long): Long = TimeUnit.MILLISECONDS.toNanos(timeMs)

    @JvmStatic
    fun nano2milli(timeNs: Long): Long = TimeUnit.NANOSECONDS.toMillis(timeNs)

    @JvmStatic
    fun micro2nano(timeUs: Long): Long = TimeUnit.MICROSECONDS.toNanos(timeUs)

    @JvmStatic
    fun nano2micro(timeNs: Long): Long = TimeUnit.NANOSECONDS.toMicros(timeNs)

    /**
     * Dividing by a double keeps the fraction, so 1_500_000_000 ns gives 1.5 s.
     */
    @JvmStatic
    fun nano2sec(timeNs: Long): Double = timeNs / NANOS_PER_SECOND

    @JvmStatic
    fun milli2sec(timeMs: Long): Double = timeMs / MILLIS_PER_SECOND

    /**
     * toLong drops any fraction of a nanosecond, and NaN becomes 0.
     */
    @JvmStatic
    fun second2nano(timeSec: Double): Long = (timeSec * NANOS_PER_SECOND).toLong()

    /** Nanoseconds as milliseconds with three decimals, for logs. */
    @JvmStatic
    fun formatNsToMs(timeNs: Long): String = String.format(Locale.US, "%.3f", timeNs / 1_000_000.0)
}

/**
 * Extension form of micro2milli for Kotlin callers.
 */
fun Long.micro2milli(): Long = CoreTimeUtils.micro2milli(this)
