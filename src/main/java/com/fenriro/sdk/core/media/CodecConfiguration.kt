package com.fenriro.sdk.core.media

import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecList
import android.media.MediaFormat

/**
 * A video codec with the profile and level that its encoder is asked for; null leaves both to the
 * encoder.
 */
enum class CodecType(val mimeType: String, val profile: Int?, val level: Int?) {
    H264_BASELINE(MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel41),
    H264_BASELINE_FALLBACK(MediaFormat.MIMETYPE_VIDEO_AVC, null, null),
    H265_MAIN(MediaFormat.MIMETYPE_VIDEO_HEVC, CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCMainTierLevel41)
}

/**
 * The codec types that an encoding tries, in order. A failed encoding moves on to the next
 * configuration with [switchToFallback] until FALLBACK, which has none after it.
 */
enum class CodecConfiguration(val availableTypes: Array<CodecType>) {
    HEVC(arrayOf(CodecType.H265_MAIN, CodecType.H264_BASELINE)),
    BASELINE(arrayOf(CodecType.H264_BASELINE)),
    FALLBACK(arrayOf(CodecType.H264_BASELINE_FALLBACK));

    val supportedMimeTypes: Array<String>
        get() = availableTypes.map { it.mimeType }.distinct().toTypedArray()

    companion object {
        /**
         * HEVC when it is asked for and the device has an HEVC encoder, otherwise BASELINE.
         */
        @JvmStatic
        fun findCodec(useHevc: Boolean): CodecConfiguration =
            if (useHevc && hasEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC)) HEVC else BASELINE

        @JvmStatic
        fun switchToFallback(configuration: CodecConfiguration): CodecConfiguration = when (configuration) {
            HEVC -> BASELINE
            BASELINE, FALLBACK -> FALLBACK
        }

        private fun hasEncoder(mimeType: String): Boolean =
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
                info.isEncoder && info.supportedTypes.any { it.equals(mimeType, ignoreCase = true) }
            }
    }
}
