/*
 * Feeds an ExportFinished event for two exported videos into ApiAnalyticsConverter and checks the
 * map it builds. The map holds effect counts by kind, source kinds, the aspect ratio, the
 * resolutions and the durations. The aspects provider offers only 16:9 and 9:16, so every video's
 * aspect is matched against those two. A licence is granted before the effects are taken and
 * cleared after the test.
 */
package com.fenriro.sdk.ve.analytics

import android.util.Size
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.effects.ve.speed.RapidEffectDrawable
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.data.EditorAspectSettings
import com.fenriro.sdk.ve.data.VideoInfo
import com.fenriro.sdk.ve.data.VideoInfo.VideoInfoRange
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.ve.data.aspect.AspectsProvider
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import com.fenriro.sdk.ve.effects.VisualTimedEffect
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiAnalyticsConverterTest {

    /**
     * An anonymous provider whose provide() hands back whatever availableAspects holds.
     */
    private val aspects = object : AspectsProvider {
        override var availableAspects: List<AspectSettings> = listOf(EditorAspectSettings._16_9, EditorAspectSettings._9_16)
        override fun provide() = AspectsProvider.AspectsData(availableAspects)
    }

    @After
    fun reset() = LicenseTestHelper.reset()

    @Test
    fun exportInfoIsCountedOncePerEffectAndSource() {
        LicenseTestHelper.grant()
        // The first two available FX effects become visual timed effects.
        val fx = VideoEffectsHelper.takeAvailableFxEffects(RuntimeEnvironment.getApplication())
            .take(2).map { VisualTimedEffect(it.provide() as VisualEffectDrawable) }
        // Adding one rapid speed effect gives three effects, and both videos share the same
        // Effects object.
        val effects = Effects().apply { put(fx + SpeedTimedEffect(RapidEffectDrawable())) }
        val info = listOf(
            VideoInfo(1500, 4000, Size(720, 1280), 0.5625, effects, emptyList(), listOf(
                VideoInfoRange("a", "camera", 2000, 0, 2000), VideoInfoRange("b", "camera_slideshow", 2000, 2000, 4000)
            )),
            VideoInfo(2500, 3000, Size(1280, 720), 1.2, effects, emptyList(), listOf(
                VideoInfoRange("a", "camera", 2000, 0, 2000), VideoInfoRange("c", "gallery", 1000, 2000, 3000)
            ))
        )

        val result = ApiAnalyticsConverter(aspects).convert(EditorAnalyticsEvent.ExportFinished(info, true))

        // Each effect is counted once although both videos hold it: two visual, one speed, and
        // zero for every other kind.
        assertEquals(
            mapOf("visual" to 2, "speed" to 1, "mask" to 0, "color" to 0, "text" to 0, "sticker" to 0, "blur" to 0),
            result["ppt_effects"]
        )
        // Source "a" appears in both videos but counts once. camera_slideshow counts as slideshow,
        // not as camera.
        assertEquals(mapOf("camera" to 1, "gallery" to 1, "pip" to 0, "slideshow" to 1, "audio" to 0), result["sources"])
        // 1.2 matches no aspect, so the first video's 9:16 is sent.
        assertEquals("9x16", result["aspect_ratio"])
        // Resolutions are kept as a set of width x height strings, one per distinct size.
        assertEquals(setOf("720x1280", "1280x720"), result["video_resolutions"])
        assertEquals(4.0, result["export_duration"])
        assertEquals(4.0, result["video_duration"])
        // An event other than a finished export gives an empty map, as this flow event shows.
        assertEquals(emptyMap<String, Any?>(), ApiAnalyticsConverter(aspects).convert(FlowAnalyticsEvent.VideoEditorOpened(com.fenriro.sdk.ve.domain.EntryPoint.CAMERA)))
    }
}
