package com.fenriro.sdk.ve.media

import android.net.Uri

/**
 * Frame times of a video read from its extractor, which is left at its first sample.
 */
object MediaFrameTimestampsProvider {

    /** From the first to the last sample time, in microseconds. */
    @JvmStatic
    fun getRangeFor(uri: Uri, extractor: FFmpegMediaExtractor): LongRange {
        val times = sampleTimes(extractor).map { it.first }
        return (times.minOrNull() ?: 0L)..(times.maxOrNull() ?: 0L)
    }

    @JvmStatic
    fun getKeyFramesFor(uri: Uri, extractor: FFmpegMediaExtractor): List<Long> =
        sampleTimes(extractor).filter { it.second }.map { it.first }.sorted()

    private fun sampleTimes(extractor: FFmpegMediaExtractor): List<Pair<Long, Boolean>> {
        extractor.seekTo(0L)
        val times = mutableListOf<Pair<Long, Boolean>>()
        while (extractor.sampleTime >= 0) {
            times += extractor.sampleTime to extractor.isKeyFrame
            extractor.advance()
        }
        extractor.seekTo(0L)
        return times
    }
}
