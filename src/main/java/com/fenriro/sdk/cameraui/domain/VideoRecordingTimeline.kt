package com.fenriro.sdk.cameraui.domain

import com.fenriro.sdk.core.media.VideoDetails

/**
 * The recorded segments in order. It is prepared (ready for next) once the segments last at
 * least [minLengthMs].
 */
class VideoRecordingTimeline(private val minLengthMs: Long) {

    private val entries = mutableListOf<VideoDetails>()

    val last: VideoDetails?
        @Synchronized get() = entries.lastOrNull()

    val isPrepared: Boolean
        get() = recordedDurationMs() >= minLengthMs

    @Synchronized fun add(details: VideoDetails) = entries.add(details)

    @Synchronized fun remove(details: VideoDetails) = entries.remove(details)

    @Synchronized fun removeLast(): VideoDetails? = entries.removeLastOrNull()

    @Synchronized fun clear() = entries.clear()

    @Synchronized fun contains(details: VideoDetails) = entries.contains(details)

    @Synchronized fun isEmpty() = entries.isEmpty()

    fun isNotEmpty() = !isEmpty()

    @Synchronized fun list(): List<VideoDetails> = entries.toList()

    /** The length of the recorded files, as they play. */
    @Synchronized fun recordedDurationMs(): Long = entries.sumOf { it.durationMs }

    /** The time spent recording: each file's length times the speed it was recorded at. */
    @Synchronized fun recordedDurationNormalSpeed(): Long =
        entries.sumOf { (it.durationMs * it.speed).toLong() }
}
