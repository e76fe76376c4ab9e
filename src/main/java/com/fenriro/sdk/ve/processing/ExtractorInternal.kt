package com.fenriro.sdk.ve.processing

import android.content.Context
import android.net.Uri
import com.fenriro.sdk.ve.media.FFmpegMediaExtractor
import java.io.IOException

/**
 * Lets to find frame in source file- aligned by key frame
 */
internal class ExtractorInternal private constructor(private val extractor: FFmpegMediaExtractor) {

    /**
     * extracts frame position (aligned by key frame) >= key position that will be used as initial start position in recording video
     */
    fun extractStartPositionMicroSec(initialStartUs: Long): Long {
        // The seek can land before initialStartUs, so the check below scans forward.
        extractor.seekTo(initialStartUs)

        // Long.MIN_VALUE always takes the scan path, even when the seek result would already
        // satisfy the check.
        if (extractor.sampleTime < initialStartUs || initialStartUs == Long.MIN_VALUE) {
            // find the closest sample position not less than initial
            var lastSyncFramePositionUs = Long.MAX_VALUE
            var currentSampleTimeUs: Long
            // Scans until the next key frame and keeps the earliest sample at or after the start.
            // minOf is used because sample times need not rise in order. Example: samples 0,
            // 33000, 66000, then key 100000, with a start of 40000, gives 66000.
            do {
                currentSampleTimeUs = extractor.sampleTime
                if (currentSampleTimeUs >= initialStartUs) {
                    // need to choose closest one to original start time
                    lastSyncFramePositionUs = minOf(currentSampleTimeUs, lastSyncFramePositionUs)
                }
            } while (extractor.advance() && !extractor.isKeyFrame)

            return when {
                lastSyncFramePositionUs != Long.MAX_VALUE -> lastSyncFramePositionUs
                // No sample reached the start, so this falls back to the key frame where the scan
                // stopped. If the stream ended (-1), it uses the last sample read.
                extractor.sampleTime != -1L -> extractor.sampleTime
                else -> currentSampleTimeUs
            }
        }
        return extractor.sampleTime
    }

    /**
     * extracts latest frame <= key position that will be used as initial end position in recording video
     */
    fun extractEndPositionMicroSec(initialEndUs: Long): Long {
        extractor.seekTo(initialEndUs)
        // Already at or past the target, so it returns the requested end itself, not the sample
        // time.
        if (extractor.sampleTime >= initialEndUs)
            return initialEndUs

        var lastSyncFramePositionUs = Long.MIN_VALUE

        // With samples 0, 33000, 66000 before key 100000, an end of 80000 gives 66000. The result
        // stays Long.MIN_VALUE if no sample qualifies.
        do {
            val currentSampleTimeUs = extractor.sampleTime
            if (currentSampleTimeUs <= initialEndUs)
                lastSyncFramePositionUs = maxOf(currentSampleTimeUs, lastSyncFramePositionUs)
        } while (extractor.advance() && !extractor.isKeyFrame)

        return lastSyncFramePositionUs
    }

    fun release(){
        extractor.release()
    }
    companion object {
        @Throws(IOException::class)
        @JvmStatic
        fun getInstance(context: Context, uri: Uri, video: Boolean): ExtractorInternal {
            // Throws IOException rather than returning null when no extractor can be created.
            val extractor = FFmpegMediaExtractor.getInstance(context, uri, video)
                ?: throw IOException("Failed to instantiate extractor")

            return ExtractorInternal(extractor)
        }
    }
}
