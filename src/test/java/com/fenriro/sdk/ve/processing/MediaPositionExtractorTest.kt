package com.fenriro.sdk.ve.processing

import android.net.Uri
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.TestMedia
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaPositionExtractorTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun grant() = LicenseTestHelper.grant()

    @After
    fun reset() = LicenseTestHelper.reset()

    @Test
    fun positionsSnapToSamplesAroundKeyFrames() {
        // 2 s at 10 fps, a key frame every 5 frames (0, 0.5, 1.0, 1.5 s), no B-frames.
        val video = TestMedia.video(tmp.root, extra = listOf("-c:v", "libx264", "-g", "5", "-keyint_min", "5", "-bf", "0", "-sc_threshold", "0"))
        MediaPositionExtractor(TestMedia.context(), Uri.fromFile(video), true).use {
            // The first sample at or after the start, found scanning from the key frame before it.
            assertEquals(300_000L, it.extractStartPositionMicroSec(250_000L))
            // A start on a sample is kept.
            assertEquals(500_000L, it.extractStartPositionMicroSec(500_000L))
            // The last sample at or before the end.
            assertEquals(700_000L, it.extractEndPositionMicroSec(750_000L))
            // Past the stream's end: the last sample.
            assertEquals(1_900_000L, it.extractEndPositionMicroSec(Long.MAX_VALUE))
        }
    }
}
