/*
 * Checks the music library sheet end to end under Robolectric: a local server serves the catalogue
 * and the audio, Koin starts with network bindings, and the sheet is shown in a host fragment. The
 * test waits on the view model's live data for the featured sections and then opens a genre. It
 * toggles playback of that genre's first track twice and checks the player calls that
 * AudioBrowserTestSupport records, then selects the track and applies it in the cut sheet that
 * opens. tearDown undoes setUp's steps in reverse order.
 */
package com.fenriro.sdk.audiobrowser.ui

import android.os.Looper
import android.view.View
import com.fenriro.sdk.audiobrowser.AudioBrowserTestSupport
import com.fenriro.sdk.audiobrowser.AudioBrowserTestSupport.waitUntil
import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.audiobrowser.ui.musiclibrary.FeaturedAdapter
import com.fenriro.sdk.audiobrowser.ui.musiclibrary.TrackCutBottomSheet
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.stubs.mubert.MubertServer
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MusicLibraryBottomSheetTest {

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var server: MubertServer

    @Before
    fun setUp() {
        LicenseTestHelper.grant(AudioBrowserTestSupport.LICENSE)
        server = AudioBrowserTestSupport.startServer(folder.newFolder("served"))
        AudioBrowserTestSupport.startKoinWithNetwork(folder.newFolder("audio"))
    }

    @After
    fun tearDown() {
        stopKoin()
        server.close()
        LicenseTestHelper.reset()
    }

    @Test
    fun featuredShowsAndAGenreTrackPlaysStopsAndIsApplied() {
        val host = AudioBrowserTestSupport.startHost()
        val sheet = MusicLibraryBottomSheet.newInstance(MusicLibraryArgs(minTrackDurationMs = 0, videoDurationMs = 10_000))
        sheet.show(host.childFragmentManager, MusicLibraryBottomSheet.TAG)
        // Idling runs the pending show transaction, so the sheet is attached before its view model
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val vm = sheet.musicLibraryViewModel

        // The sections arrive asynchronously, so the test polls until the first one has items
        // rather than reading the value at once.
        waitUntil { vm.musicLibraryFeaturedData.value?.firstOrNull()?.sectionItems?.isNotEmpty() == true }
        assertEquals(
            listOf(FeaturedAdapter.FeatureCategory.COLLECTIONS to listOf("Calm", "Energy"), FeaturedAdapter.FeatureCategory.GENRES to listOf("Calm", "Energy")),
            vm.musicLibraryFeaturedData.value!!.map { it.type to it.sectionItems.map { c -> c.title } }
        )

        // The last category is the one whose tracks are House 1 and House 2.
        vm.openGenre(vm.musicLibraryCategories.value!!.last())
        waitUntil { vm.musicLibraryTracks.value?.size == 2 }
        assertEquals(listOf("House 1", "House 2"), vm.musicLibraryTracks.value!!.map { it.durationTrackData.title })

        val track = vm.musicLibraryTracks.value!!.first()
        vm.togglePlayback(track)
        // Only the last two recorded calls are compared, so calls made earlier do not affect the
        // check.
        assertEquals(listOf("prepareTrack ${server.baseUrl()}a.mp3", "play"), AudioBrowserTestSupport.playerCalls.takeLast(2))
        // A second toggle on the same track pauses and resets the player instead of playing it
        // again.
        vm.togglePlayback(vm.musicLibraryTracks.value!!.first())
        assertEquals(listOf("pause", "reset"), AudioBrowserTestSupport.playerCalls.takeLast(2))

        vm.onTrackSelected(vm.musicLibraryTracks.value!!.first())
        // The cut sheet is a child of the library sheet, tagged with its class's simple name;
        // idling below then creates its view before the apply button is clicked.
        waitUntil { sheet.childFragmentManager.findFragmentByTag(TrackCutBottomSheet::class.simpleName) != null }
        val cut = sheet.childFragmentManager.findFragmentByTag(TrackCutBottomSheet::class.simpleName) as TrackCutBottomSheet
        shadowOf(Looper.getMainLooper()).idle()
        cut.requireView().findViewById<View>(R.id.trackCutApply).performClick()

        val chosen = host.chosen.single()!!
        // The applied track is a local file under the audio directory given to Koin, not the
        // server URL; single() above fails unless exactly one result reached the host.
        assertEquals(File(AudioBrowserTestSupport.audioDir, "House_House 1.mp3"), File(chosen.localUri.path!!))
    }
}
