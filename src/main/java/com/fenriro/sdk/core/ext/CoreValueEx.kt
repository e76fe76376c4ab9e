package com.fenriro.sdk.core.ext

import android.content.SharedPreferences
import android.content.res.Resources
import android.util.Size
import kotlin.math.roundToInt

/** 1 for true, 0 for false: an index into a two-state array. */
fun Boolean.intValue(): Int = if (this) 1 else 0

/** These density-independent pixels in pixels of this device, rounded. */
val Int.toPx: Int
    get() = (this * Resources.getSystem().displayMetrics.density).roundToInt()

/** These density-independent pixels in pixels of this device. */
val Float.toPx: Float
    get() = this * Resources.getSystem().displayMetrics.density

/** The part of this range that lies within [bounds]; empty when they don't overlap. */
fun LongRange.containedIn(bounds: LongRange): LongRange =
    maxOf(first, bounds.first)..minOf(last, bounds.last)

/**
 * The largest size with the aspect of [mediaSize] that fits in [containerSize]: 1920x1080 in
 * 970x1911 gives 970x546.
 */
fun calculateFitSize(mediaSize: Size, containerSize: Size): Size {
    val scale = minOf(
        containerSize.width.toFloat() / mediaSize.width,
        containerSize.height.toFloat() / mediaSize.height
    )
    return Size((mediaSize.width * scale).roundToInt(), (mediaSize.height * scale).roundToInt())
}

/** Whether this text holds [query], case ignored; every text holds the empty query. */
fun String.search(query: String): Boolean = contains(query, ignoreCase = true)

fun SharedPreferences.put(key: String, value: String) {
    edit().putString(key, value).apply()
}
