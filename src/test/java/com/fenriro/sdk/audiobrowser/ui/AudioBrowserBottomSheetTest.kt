/*
 * Drives the real AudioBrowserBottomSheet inside a Robolectric activity. setUp grants the licence
 * and starts the server. Each test starts Koin itself, because the online flag and the MediaStore
 * contents must be ready before it starts. The helpers read row titles from the first adapter of
 * the list's ConcatAdapter. click scrolls to a row, lays it out, taps it or one of its views, and
 * then lets one second of looper time pass. Because loads run on other threads, every state change
 * is awaited with waitUntil.
 */
package com.fenriro.sdk.audiobrowser.ui

import android.Manifest
import android.content.ContentValues
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.audiobrowser.AudioBrowserTestSupport
import com.fenriro.sdk.audiobrowser.AudioBrowserTestSupport.waitUntil
import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.audiobrowser.data.BrowserTrackData
import com.fenriro.sdk.core.ui.widget.EditorSearchView
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.stubs.mubert.MubertServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioBrowserBottomSheetTest {

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var server: MubertServer

    @Before
    fun setUp() {
        LicenseTestHelper.grant(AudioBrowserTestSupport.LICENSE)
        server = AudioBrowserTestSupport.startServer(folder.newFolder("served"))
    }

    @After
    fun tearDown() {
        // Koin is global, so it is stopped before the next test starts it again.
        stopKoin()
        server.close()
        LicenseTestHelper.reset()
    }

    @Test
    fun categoriesOpenToTracksThatLoadMorePreviewAndDownloadToTheHost() {
        AudioBrowserTestSupport.startKoinWithNetwork(folder.newFolder("audio"))
        val host = AudioBrowserTestSupport.startHost()
        val sheet = open(host)
        // The top level shows the catalogue's two categories.
        waitUntil { sheet.titles() == listOf("Calm", "Energy") }

        sheet.click("Calm")
        waitUntil { sheet.titles() == listOf("Ambient", "Piano") }
        sheet.click("Ambient")
        waitUntil { sheet.titles() == listOf("Ambient 1", "Ambient 2") }

        // The position just after the last title is the load-more row, which lives in the
        // ConcatAdapter's second adapter; with two titles that is position 2.
        sheet.click(sheet.titles().size, R.id.loadMore)
        // The next page replaces the rows rather than adding to them, so only the two new titles
        // remain. On a timeout the current titles are reported.
        waitUntil(describe = { sheet.titles() }) { sheet.titles() == listOf("Ambient 3", "Ambient 4") }

        sheet.click("Ambient 3")
        // Tapping a track row prepares its remote URL, here the server's a.mp3, and then play is
        // called.
        waitUntil { AudioBrowserTestSupport.playerCalls.contains("prepareTrack ${server.baseUrl()}a.mp3") }
        assertTrue(AudioBrowserTestSupport.playerCalls.contains("play"))
        // The playing row is activated and shows its seek bar; a downloading row offers to cancel.
        waitUntil { sheet.row("Ambient 3")?.run { isActivated && findViewById<View>(R.id.trackSeekBar).isVisible } == true }

        // The use button starts a download rather than playback.
        sheet.click("Ambient 4", R.id.trackUseBtn)
        waitUntil { sheet.row("Ambient 4")?.findViewById<View>(R.id.trackDownloadingCancelButton)?.isVisible == true }
        waitUntil { host.chosen.isNotEmpty() }
        val chosen = host.chosen.single()!!
        // The downloaded file is named after the group and the track title joined by an
        // underscore.
        assertEquals(File(AudioBrowserTestSupport.audioDir, "Ambient_Ambient 4.mp3"), File(chosen.localUri.path!!))
        // The contents show that b.mp3 was the file downloaded for Ambient 4.
        assertEquals("ID3 b", File(chosen.localUri.path!!).readText())
    }

    @Test
    fun searchFiltersTheShownCategories() {
        AudioBrowserTestSupport.startKoinWithNetwork(folder.newFolder("audio"))
        val sheet = open(AudioBrowserTestSupport.startHost())
        waitUntil { sheet.titles().size == 2 }

        // Setting the search text on the view starts the filter; "ene" must leave only Energy.
        sheet.requireView().findViewById<EditorSearchView>(R.id.audioBrowserTrackSearch).text = "ene"
        waitUntil { sheet.titles() == listOf("Energy") }
    }

    @Test
    fun withNoNetworkThePlaceholderSaysSo() {
        // Offline, so ConnectionManager reports DISCONNECTED and the device has no transport.
        AudioBrowserTestSupport.startKoinWithNetwork(folder.newFolder("audio"), online = false)
        val sheet = open(AudioBrowserTestSupport.startHost())

        // On a timeout the titles are reported, so an unexpected list shows up in the failure
        // message.
        waitUntil(describe = { sheet.titles() }) { sheet.requireView().findViewById<View>(R.id.audioBrowserConnectionErrorView).isVisible }
        assertTrue(sheet.requireView().findViewById<View>(R.id.audioBrowserConnectionErrorBtn).isVisible)
        // No rows are shown while the connection error is visible.
        assertEquals(emptyList<String>(), sheet.titles())
    }

    @Test
    fun withThePermissionTheDevicesAudioListsAndOneIsChosen() {
        val app = RuntimeEnvironment.getApplication()
        // The permission and the MediaStore row are in place before the sheet opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "Night drive")
            put(MediaStore.Audio.Media.DURATION, 95_000L)
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
            put(MediaStore.Audio.Media.IS_MUSIC, 1)
        })
        AudioBrowserTestSupport.startKoinWithNetwork(folder.newFolder("audio"))
        val host = AudioBrowserTestSupport.startHost()
        val sheet = open(host)
        waitUntil { sheet.titles().size == 2 }

        // Switches the sheet to the device's own audio.
        sheet.requireView().findViewById<View>(R.id.audioBrowserLibraryView).performClick()
        waitUntil { sheet.titles() == listOf("Night drive.mp3") }
        sheet.click("Night drive.mp3", R.id.trackUseBtn)

        // Checked without waitUntil: a local track is delivered within the one second of looper
        // time that click lets pass.
        assertEquals("Night drive.mp3", host.chosen.single()!!.title)
    }

    private fun open(host: AudioBrowserTestSupport.HostFragment) =
        AudioBrowserBottomSheet.newInstance(AudioBrowserArgs(minTrackDurationMs = 0)).also {
            // Show is followed by idle, so the sheet's view exists before any findViewById call.
            it.show(host.childFragmentManager, AudioBrowserBottomSheet.TAG)
            shadowOf(Looper.getMainLooper()).idle()
        }

    private fun AudioBrowserBottomSheet.list() = requireView().findViewById<RecyclerView>(R.id.audioBrowserTrackList)

    /**
     * Returns an empty list when the adapter is not a ConcatAdapter whose first adapter is an
     * AudioBrowserAdapter, so a waitUntil polls instead of throwing.
     */
    private fun AudioBrowserBottomSheet.titles() =
        ((list().adapter as? ConcatAdapter)?.adapters?.first() as? AudioBrowserAdapter)?.currentList.orEmpty().map {
            when (it) {
                is BrowserTrackData.Category -> it.trackCategory.title
                is BrowserTrackData.Track -> it.durationTrackData.title
            }
        }

    /**
     * A missing title gives index -1, and the position click then fails on the null view holder.
     */
    private fun AudioBrowserBottomSheet.click(title: String, viewId: Int? = null) = click(titles().indexOf(title), viewId)

    /**
     * Returns null when the row has no view holder yet.
     */
    private fun AudioBrowserBottomSheet.row(title: String) = list().findViewHolderForAdapterPosition(titles().indexOf(title))?.itemView

    /** Taps the row at the position (or the view with the id in it), as a user would. */
    private fun AudioBrowserBottomSheet.click(position: Int, viewId: Int? = null) {
        // The row must be scrolled into view and laid out before it has a view holder.
        list().scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        val row = list().findViewHolderForAdapterPosition(position)!!.itemView
        (viewId?.let { row.findViewById<View>(it) } ?: row).performClick()
        // Lets tasks posted or delayed by up to one second after the tap run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
