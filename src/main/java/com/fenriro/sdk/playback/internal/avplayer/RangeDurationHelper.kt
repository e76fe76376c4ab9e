package com.fenriro.sdk.playback.internal.avplayer

import android.content.Context
import com.fenriro.sdk.core.ext.CoreTimeUtils
import com.fenriro.sdk.ve.domain.VideoRecordRange

/**
 * Where each range plays on its source, and where a position in a range lies on the whole
 * timeline (the ranges one after another).
 */
internal class RangeDurationHelper(private val context: Context) {

    /**
     * The part of its source that a range plays, in microseconds.
     */
    data class Position(val startUs: Long, val endUs: Long) {
        val durationMs: Long
            get() = (endUs - startUs) / 1000L
    }

    var videoRanges: List<VideoRecordRange> = emptyList()
        set(value) {
            field = value
            videoPositions = value.map { Position(CoreTimeUtils.milli2micro(it.playFromMs), CoreTimeUtils.milli2micro(it.playToMs)) }
        }

    var videoPositions: List<Position> = emptyList()
        private set

    fun getPosition(index: Int): Position = videoPositions[index]

    /**
     * The timeline position of [positionInWindowMs] ms into range [window]: the durations of the
     * ranges before it plus the position, e.g. window 1 at 500 ms after a 3000 ms range is 3500.
     */
    fun getTotalPositionFromWindowPositionMs(window: Int, positionInWindowMs: Int): Long =
        videoPositions.take(window).sumOf { it.durationMs } + positionInWindowMs
}
