/*
 * Immutable data class bundling a video source Uri with its duration, thumbnail-count and
 * position-range values, giving value equality and copy().
 */
package com.fenriro.sdk.veui.domain

import android.net.Uri
import android.util.Range

internal data class TrimmerParams(
    val totalVideoDurationMicroSec: Long,
    val minItemDurationMicroSec: Long,
    val totalThumbsCount: Int,
    val availableDurationMs: Long,
    val videoPositionRangeMs: Range<Long>,
    val durationScreenScaleMicroSec: Long,
    val videoSourceUri: Uri,
    val lastImageRemainderPart: Double,
)
