/*
 * Checks how VideoEditorSizeResolver turns a short-side length and an aspect ratio into a frame
 * size. It also checks how the resolver lowers full HD when the licence does not grant it. The
 * default aspect comes from DefaultAspectRatioProvider. The licence state is global, so it is
 * reset after each test.
 */
package com.fenriro.sdk.ve.domain

import android.util.Size
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.core.VideoResolution
import com.fenriro.sdk.core.domain.DefaultAspectRatioProvider
import com.fenriro.sdk.test.LicenseTestHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoEditorSizeResolverTest {

    private val resolver = VideoEditorSizeResolver(DefaultAspectRatioProvider())

    @After
    fun reset() = LicenseTestHelper.reset()

    @Test
    fun sizeFollowsTheAspectOnEvenSides() {
        // A 720 short side at 0.5625 gives 720 x 1280; a 16:9 aspect turns the same frame to 1280
        // x 720.
        assertEquals(Size(720, 1280), resolver.resolveSize(720, AspectRatio(0.5625)))
        assertEquals(Size(1280, 720), resolver.resolveSize(720, AspectRatio(1920.0 / 1080)))
        // An odd side is raised to even, so 721 at 1:1 gives 722 x 722.
        assertEquals(Size(722, 722), resolver.resolveSize(721, AspectRatio(1.0)))
        // Unset aspect: the default 9:16.
        assertEquals(Size(720, 1280), resolver.resolveSize(720, AspectRatio(0.0)))
    }

    @Test
    fun extremeAspectsKeepTheDefaultsLongSide() {
        // At 0.4 the long side stays 1280, the default's 720 / 0.5625, and the short side becomes
        // 1280 × 0.4 = 512. At 2.5 it becomes 1280 / 2.5 = 512 the other way round.
        assertEquals(Size(512, 1280), resolver.resolveSize(720, AspectRatio(0.4)))
        assertEquals(Size(1280, 512), resolver.resolveSize(720, AspectRatio(2.5)))
    }

    @Test
    fun fullHdOnlyWithTheLicence() {
        LicenseTestHelper.grant()
        // The "*" licence grants FHD, so it is kept: 1080 x 1920 at 9:16.
        assertEquals(Size(1080, 1920), resolver.resolveSize(VideoResolution.Exact.FHD, AspectRatio(0.5625)))
        LicenseTestHelper.grant("""{"client_id": "test", "veSdk": {"supportsFHD": false}, "features": []}""")
        // With supportsFHD false, FHD drops to HD, while a lower resolution passes unchanged.
        assertEquals(VideoResolution.Exact.HD, resolver.resolveResolution(VideoResolution.Exact.FHD))
        assertEquals(VideoResolution.Exact.QHD540, resolver.resolveResolution(VideoResolution.Exact.QHD540))
    }
}
