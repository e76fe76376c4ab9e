/*
 * Checks three things. CodecConfiguration picks a video codec from the encoders Robolectric
 * reports, and its fallback chain steps down. RecordingParams.getCommonBitRate derives a bit rate
 * from the frame size.
 */
package com.fenriro.sdk.core.media

import android.media.MediaCodecInfo
import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class CodecConfigurationTest {

    @Test
    fun withoutAnHevcEncoderHevcFallsBackToBaseline() {
        // With no HEVC encoder registered, asking for HEVC gives BASELINE.
        assertEquals(CodecConfiguration.BASELINE, CodecConfiguration.findCodec(true))
    }

    @Test
    fun hevcOnlyWhenAskedForAndAnEncoderExists() {
        // Registers an HEVC encoder that takes surface input, with Main profile at level 4.1, for
        // this test only.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName("test.hevc.encoder")
                .setIsEncoder(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080))
                        .setIsEncoder(true)
                        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                        .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.HEVCProfileMain; level = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41 }))
                        .build()
                )
                .build()
        )
        assertEquals(CodecConfiguration.HEVC, CodecConfiguration.findCodec(true))
        // Without the request, BASELINE is chosen even though an HEVC encoder exists.
        assertEquals(CodecConfiguration.BASELINE, CodecConfiguration.findCodec(false))
    }

    @Test
    fun fallbackChainEndsAtFallback() {
        // Each step moves one down, HEVC to BASELINE to FALLBACK, and FALLBACK maps to itself, so
        // repeated fallbacks stop there.
        assertEquals(CodecConfiguration.BASELINE, CodecConfiguration.switchToFallback(CodecConfiguration.HEVC))
        assertEquals(CodecConfiguration.FALLBACK, CodecConfiguration.switchToFallback(CodecConfiguration.BASELINE))
        assertEquals(CodecConfiguration.FALLBACK, CodecConfiguration.switchToFallback(CodecConfiguration.FALLBACK))
        // HEVC lists HEVC first and AVC after it.
        assertEquals(listOf(MediaFormat.MIMETYPE_VIDEO_HEVC, MediaFormat.MIMETYPE_VIDEO_AVC), CodecConfiguration.HEVC.supportedMimeTypes.toList())
    }

    @Test
    fun bitrateTakesTheTableValueOfTheShortSide() {
        // HD: 3600 KiB/s of video plus 128 KiB/s of audio, the same in portrait and landscape.
        assertEquals(3600 * 1024 + 128 * 1024, RecordingParams.getCommonBitRate(720, 1280, 1f))
        // Swapping width and height gives the same rate, so the short side picks the table entry.
        assertEquals(3600 * 1024 + 128 * 1024, RecordingParams.getCommonBitRate(1280, 720, 1f))
        // 700 is not in the table: h * h * 16 / 9 / 175 KiB/s.
        assertEquals(Math.round(700f * 700 * 16 / 9 / 175 * 1024) + 128 * 1024, RecordingParams.getCommonBitRate(700, 1000, 1f))
    }
}
