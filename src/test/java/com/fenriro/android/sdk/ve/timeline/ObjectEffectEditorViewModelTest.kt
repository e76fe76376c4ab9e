/*
 * Builds ObjectEffectEditorViewModel by hand, with real helpers where they are cheap and stubs
 * elsewhere, set up for text effects on a 10 s video. The test adds two texts at the playhead,
 * retimes one and deletes the other through selection. It then saves and reads the session file
 * back, checking that only the retimed text was written, with its new timing.
 */
package com.fenriro.android.sdk.ve.timeline

import android.graphics.Bitmap
import com.fenriro.android.sdk.ve.timeline.`object`.ObjectEffectEditorViewModel
import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEditorActionProvider
import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEditorConfig
import com.fenriro.android.sdk.ve.timeline.utils.TimelineDurationFormatter
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.domain.DefaultAspectRatioProvider
import com.fenriro.sdk.core.ui.alert.EditorConfirmationDialogProvider
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.test.stub
import com.fenriro.sdk.ve.domain.VideoEditorSizeResolver
import com.fenriro.sdk.ve.processing.FFmpeg
import com.fenriro.sdk.ve.processing.FFmpegAudioProcessor
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.data.captions.CaptionResultsParser
import com.fenriro.sdk.veui.data.captions.CaptionsPreference
import com.fenriro.sdk.veui.data.captions.CaptionsProcess
import com.fenriro.sdk.veui.data.captions.CaptionsProcessor
import com.fenriro.sdk.veui.data.captions.CaptionsUtils
import com.fenriro.sdk.veui.data.stickers.StickerKeyProvider
import com.fenriro.sdk.veui.domain.DefaultThumbAspectProvider
import com.fenriro.sdk.veui.domain.SerializableObjectEffectParams
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import com.fenriro.sdk.veui.ui.TextOnVideoColorProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObjectEffectEditorViewModelTest : TimelineTestKit() {

    /**
     * Each call makes a fresh player stub, and that stub's setCallback replaces the callback the
     * kit keeps.
     */
    private fun viewModel(): ObjectEffectEditorViewModel {
        val sessionHelper = sessionHelper()
        val editorConfig = EditorConfig(supportsTextOnVideo = true)
        return ObjectEffectEditorViewModel(
            context, playerProvider(), stub(), repository, VideoEditorSizeResolver(DefaultAspectRatioProvider()), stub(),
            TimelineDurationFormatter(), sessionHelper, MediaResolutionProvider(context), PlayerScaleType.values().first(),
            DefaultAspectRatioProvider(), DefaultThumbAspectProvider(), editorConfig,
            ObjectEditorActionProvider(editorConfig, ObjectEditorConfig(), StickerKeyProvider(editorConfig)),
            ObjectEditorConfig(), stub(), EditorConfirmationDialogProvider(), ThumbCollectorsCache(context),
            TextOnVideoColorProvider(), stub { name, _ -> if (name == "getTextOnVideoTypefaceResources") emptyList<Any>() else null },
            CaptionsProcess(sessionHelper, CaptionsProcessor(context, FFmpegAudioProcessor(FFmpeg(context)), stub(), CaptionResultsParser())),
            CaptionsPreference(context), CaptionsUtils()
        ).also {
            it.initEffectData = ObjectEffectEditorViewModel.ObjectEffectData(null, ObjectEffect.TextEffect::class.java)
            // prepare gives the player its callback, which reportRange then uses; idle runs
            // whatever these steps posted to the main looper.
            prepareOn10sVideo(it)
            idle()
        }
    }

    @Test
    fun addRetimeDeleteAndSaveText() {
        val vm = viewModel()
        val params = TextOnVideoAppearanceParams("Hello", 0, 0, 0, 0, false, "", false)
        // The playhead is set to 1000 ms, which the assertion below expects as each new text's
        // start.
        vm.playerPositionMsData.value = 1000
        vm.putTextEffect(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), params, 1f)
        vm.putTextEffect(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), params.copy(text = "Bye"), 1f)
        // Destructuring takes the first two effects in list order, so the first text added must
        // come first; the cast fails if any effect is not text.
        val (hello, bye) = vm.currentEffects.map { it as ObjectEffect.TextEffect }
        // Both start at the playhead, each on its own row.
        assertEquals(listOf(1000L to 0, 1000L to 1), listOf(hello.startOnTimelineMs to hello.timelineIndex, bye.startOnTimelineMs to bye.timelineIndex))

        // Moves hello to start at 2000 ms and last 4000 ms, so it ends at 6000 ms on the 10 s
        // timeline.
        vm.updateEffect(hello.copy(startOnTimelineMs = 2000, effectDurationMs = 4000))
        // Selects the instance now in currentEffects, found by uuid, rather than the destructured
        // copy.
        vm.selectEffect(vm.currentEffects.first { it.uuid == bye.uuid })
        vm.deleteSelectedEffect()
        assertTrue(vm.containsChanges())

        vm.saveEffects()
        // single() fails unless exactly one text was saved, which shows that bye's deletion
        // reached the file.
        val saved = SessionJsonSerializer.deserializeTypedEffects(sessionFile).filterIsInstance<SerializableObjectEffectParams.Text>().single()
        // The uuid survives updateEffect, and the retimed values are the ones that got saved.
        assertEquals(listOf(hello.uuid, 2000L, 4000L), listOf(saved.uuid, saved.startOnTimelineMs, saved.effectDurationMs))
        assertEquals("Hello", saved.appearanceParams.text)
    }
}
