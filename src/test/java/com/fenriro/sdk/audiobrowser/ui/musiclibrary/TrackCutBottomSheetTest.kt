/*
 * Checks the track cut sheet on a local 30 s track with a 10 s video length: it waits for the
 * waveform, selects a range, applies it and checks what reached the host. No server runs, since
 * the track is a file URI.
 */
package com.fenriro.sdk.audiobrowser.ui.musiclibrary

import android.net.Uri
import android.os.Looper
import android.view.View
import com.fenriro.sdk.audiobrowser.AudioBrowserTestSupport
import com.fenriro.sdk.audiobrowser.AudioBrowserTestSupport.waitUntil
import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import com.fenriro.sdk.audiobrowser.ui.musiclibrary.widget.TrackCutViewModel
import com.fenriro.sdk.test.LicenseTestHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackCutBottomSheetTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        LicenseTestHelper.grant(AudioBrowserTestSupport.LICENSE)
        AudioBrowserTestSupport.startKoinWithNetwork(folder.newFolder("audio"))
    }

    @After
    fun tearDown() {
        stopKoin()
        LicenseTestHelper.reset()
    }

    @Test
    fun theWaveformShowsAndTheTrackGoesOutWithItsStartAndEnd() {
        val host = AudioBrowserTestSupport.startHost()
        val track = DurationTrackData.createLocal("Song", Uri.parse("file:///music/song.mp3"), 30_000L)
        val sheet = TrackCutBottomSheet.newInstance(TrackCutArgs(track, videoDurationMs = 10_000))
        sheet.show(host.childFragmentManager, TrackCutBottomSheet.TAG)
        val vm = sheet.viewModel()

        waitUntil { vm.waveBlocks.value?.isNotEmpty() == true }
        // Selecting a range starts looped playback of it, which shows as the last recorded player
        // call.
        sheet.onTimeSelected(2_000, 10_000)
        assertEquals("playRangeInLoop", AudioBrowserTestSupport.playerCalls.last())
        shadowOf(Looper.getMainLooper()).idle()
        sheet.requireView().findViewById<View>(R.id.trackCutApply).performClick()

        val chosen = host.chosen.single()!!
        // The host gets 2,000 to 12,000 ms, so onTimeSelected's second argument is a length added
        // to the start: 2,000 + 10,000 = 12,000.
        assertEquals(listOf(track.uri, 2_000L, 12_000L), listOf(chosen.localUri, chosen.fromMs, chosen.toMs))
    }

    /**
     * Reads the view model through the backing field Kotlin makes for a delegated property, named
     * with the $delegate suffix; reading the Lazy's value creates it if needed, and renaming
     * trackCutViewModel breaks the lookup at run time.
     */
    private fun TrackCutBottomSheet.viewModel() =
        (javaClass.getDeclaredField("trackCutViewModel\$delegate").apply { isAccessible = true }.get(this) as Lazy<*>).value as TrackCutViewModel
}
