/*
 * Drives EditorFragment end to end under Robolectric. A kit-built EditorViewModel is put into a
 * global Koin context and the fragment is added to EditorHostActivity. The test then feeds
 * thumbnails, toggles playback and presses Next. The host records each onEditorNext call. The
 * kit's recording player, export params holder and session file show what the editor did
 * underneath.
 */
package com.fenriro.sdk.veui.ui.editor

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.os.ParcelUuid
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.domain.DraftConfig
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.widget.blur.IBlur
import com.fenriro.sdk.test.stub
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.data.captions.CaptionResultsParser
import com.fenriro.sdk.veui.data.captions.CaptionsLoader
import com.fenriro.sdk.veui.data.captions.CaptionsProcessor
import com.fenriro.sdk.veui.domain.EditorArgs
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.ve.processing.FFmpeg
import com.fenriro.sdk.ve.processing.FFmpegAudioProcessor
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Hosts the editor the way the flow does and records what the editor asks of it. */
class EditorHostActivity : AppCompatActivity(), EditorFragment.OnActionCallback {
    /**
     * Each onEditorNext call is appended as a (skipExport, savedDraft) pair in call order, so the
     * test can check both how many calls came and what each carried.
     */
    val next = mutableListOf<Pair<Boolean, Draft?>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme is in place when the fragment's views inflate
        // against this activity.
        setTheme(R.style.Theme_CoreUi)
        super.onCreate(savedInstanceState)
    }

    override fun onEditorNext(skipExport: Boolean, savedDraft: Draft?) { next += skipExport to savedDraft }
    override fun onEditorBack() {}
    override fun onEditorHandleMusic(videoRanges: VideoRangeList) {}
    override fun onEditorOpenTrimmer(videoRanges: VideoRangeList, trackData: TrackData?, aspectSettings: AspectSettings?) {}
    override fun onEditorOpenBlur(videoRanges: VideoRangeList, effect: ObjectEffect.BlurEffect?) {}
    override fun onEditorOpenInteractionOnVideo(effect: ObjectEffect.InteractionEffect) {}
    override fun onEditorOpenInteractions() {}
    override fun onEditorAddInteractionOnVideo() {}
}

@RunWith(RobolectricTestRunner::class)
class EditorFragmentTest : EditorTestKit() {

    /**
     * Only one global Koin context can run at a time, so it is stopped after every test; otherwise
     * the next startKoin would fail.
     */
    @After
    fun stop() = stopKoin()

    @Test
    fun twoClipsPlayPauseAndNextStoresTheExportParams() {
        val vm = viewModel(DraftConfig.DISABLED)
        startKoin {
            modules(module {
                // Hands the fragment the very instance the test holds, so the test can call into
                // it and read its live data directly.
                viewModel { vm }
                single<ImageLoader> { stub() }
                factory<IBlur> { stub() }
                single { CaptionsProcessor(context, FFmpegAudioProcessor(FFmpeg(context)), stub<CaptionsLoader>(), CaptionResultsParser()) }
            })
        }
        val host = Robolectric.buildActivity(EditorHostActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, EditorFragment.newInstance(EditorArgs(ranges, hasPipVideo = false)), EditorFragment.TAG)
            .commitNow()
        idle()
        // Thumbs come one at a time: those not collected yet are empty places
        val crashes = mutableListOf<Throwable>()
        // Exceptions thrown on this thread while the thumbnails are handled are collected instead
        // of failing the run, so the assert below can list them; the handler is cleared right
        // after.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        vm.handleThumbnails(mapOf(ParcelUuid(UUID.randomUUID()) to listOf(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), null)))
        idle()
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
        val play = host.findViewById<View>(R.id.playbackControllerPlayButton)

        // The two kit clips last 3000 ms and 2000 ms, so the editor total is 3000 + 2000 = 5000.
        assertEquals(5000, vm.editorTotalDurationData.value)
        // The recording player logs a list argument by its size, so setVideoRanges with the two
        // clips appears as setVideoRanges:2.
        assertTrue(calls.contains("setVideoRanges:2"))
        assertTrue(play.isActivated)
        play.performClick()
        idle()
        assertFalse(play.isActivated)

        host.findViewById<View>(R.id.editorNextButton).performClick()
        // Next completes asynchronously. This polls up to 1000 times, sleeping 20 ms and draining
        // the main looper each time, until the host has a call, about 20 s at most.
        repeat(1000) { if (host.next.isEmpty()) { Thread.sleep(20); idle() } }

        assertEquals(listOf(false to null), host.next)
        assertEquals(ranges, exportParams.exportTaskParams!!.videoRanges)
        // The kit seeds the session file as an empty JSON object, so finding volume in it shows
        // the editor wrote its session params there.
        assertTrue(sessionFile.readText().contains("volume"))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
