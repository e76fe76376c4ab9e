/*
 * Turns codec details into the inputs MediaCodec expects: a MIME string from a codec name,
 * codec-specific data split into initialization buffers, and a bound on input buffer size. The
 * three functions share no state and can be called in any order.
 */
package com.fenriro.sdk.ve.media

import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.ParsableByteArray
import com.google.android.exoplayer2.video.AvcConfig
import com.google.android.exoplayer2.video.HevcConfig

internal object VideoFormatParser {

    /**
     * For example "h264" becomes "video/avc"; any other name is only prefixed with "video/".
     */
    fun parseMime(codecName: String): String {
        // Replaces "h264" with "avc".
        return "video/${codecName.replace("h264", "avc")}"
    }

    fun parseCsd(mime: String, csd: ByteArray): List<ByteArray> {
        // A parse exception falls back to the raw csd as a single buffer, the same result other
        // MIME types get.
        val result = runCatching {
            val data = ParsableByteArray(csd)
            when (mime) {
                MimeTypes.VIDEO_H264 -> AvcConfig.parse(data).initializationData
                MimeTypes.VIDEO_H265 -> HevcConfig.parse(data).initializationData
                else -> listOf(csd)
            }
        }
        return result.getOrDefault(listOf(csd))
    }

    fun parseMaxInputSize(mime: String, width: Int, height: Int): Int {
        val maxPixels: Int
        val minCompressionRatio: Int

        when (mime) {
            MimeTypes.VIDEO_H264 -> {
                // Width and height are rounded up to whole 16-pixel macroblocks, e.g. 1920x1080
                // gives 120*68*256 = 2088960.
                maxPixels = (width + 15) / 16 * ((height + 15) / 16) * 16 * 16
                minCompressionRatio = 2
            }
            MimeTypes.VIDEO_H265 -> {
                maxPixels = width * height
                minCompressionRatio = 4
            }
            else -> {
                maxPixels = width * height
                minCompressionRatio = 1
            }
        }

        // Allows 1.5 bytes per pixel divided by the compression ratio, e.g. H.264 at 1920x1080
        // gives 2088960*3/4 = 1566720.
        return maxPixels * 3 / (2 * minCompressionRatio)
    }
}
