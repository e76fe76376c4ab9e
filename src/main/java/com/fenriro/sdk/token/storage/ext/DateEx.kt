/*
 * Tells whether two dates fall on the same local day by shifting epoch milliseconds by the zone's
 * raw offset before dividing into days.
 */
package com.fenriro.sdk.token.storage.ext

import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

private val msPerDay = TimeUnit.DAYS.toMillis(1)
private val timeZoneOffsetMs = TimeZone.getDefault().rawOffset

fun Date.isSameDay(toDate: Date): Boolean {
    fun daysSinceEpoch(epochMs: Long) = (epochMs + timeZoneOffsetMs) / msPerDay
    return daysSinceEpoch(time) == daysSinceEpoch(toDate.time)
}
