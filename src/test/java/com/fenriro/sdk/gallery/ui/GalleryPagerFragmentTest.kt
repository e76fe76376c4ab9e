/*
 * Exercises GalleryPagerFragment inside HostActivity. It covers filtering by album, keeping the
 * selection across a pause and the albums list, relisting albums after a resume, the minimum-count
 * check, the auto-cut licence layout and the background mode's tabs. The host sits in a nullable
 * field so that each test can choose its licence JSON, and tearDown stops only a host that was
 * started.
 */
package com.fenriro.sdk.gallery.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.core.domain.OpenGalleryMode
import com.fenriro.sdk.core.media.MediaType
import com.fenriro.sdk.gallery.GalleryTestHost
import com.fenriro.sdk.gallery.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GalleryPagerFragmentTest {

    private var host: GalleryTestHost? = null

    /**
     * With no JSON, GalleryTestHost's default FULL_LICENSE_JSON is used.
     */
    private fun start(licenseJson: String? = null) =
        (licenseJson?.let { GalleryTestHost(it) } ?: GalleryTestHost()).also { host = it }

    @After
    fun tearDown() {
        host?.stop()
    }

    @Test
    fun anAlbumPickedFromTheListFiltersTheGrid() {
        val host = start()
        val trip = host.video("Trips", 10)
        host.video("Camera", 20)
        val activity = host.open(OpenGalleryMode.NORMAL, listOf(MediaType.Video), max = 5)
        // Both videos are listed before any album is chosen.
        assertEquals(2, host.grid(activity).adapter!!.itemCount)

        activity.findViewById<LinearLayout>(R.id.galleryTitleViewContainer).performClick()
        val albums = activity.findViewById<RecyclerView>(R.id.albumsRecyclerView)
        // Three rows: the parent entry plus one each for Trips and Camera.
        host.waitUntil { albums.childCount == 3 }
        (0 until albums.childCount).map { albums.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.albumItemTitleView).text == "Trips" }
            .performClick()

        // host.grid is resolved inside the wait, so the check sees the page's list once it is
        // validated again after filtering.
        host.waitUntil { host.ids(host.grid(activity)) == listOf(trip) }
        assertEquals("Trips", activity.findViewById<TextView>(R.id.galleryTitleView).text)
    }

    @Test
    fun backThatClosesTheAlbumsListKeepsTheSelection() {
        val host = start()
        val video = host.video("Camera", 10)
        val activity = host.open(OpenGalleryMode.NORMAL, listOf(MediaType.Video), max = 5)
        host.grid(activity).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = activity.findViewById<TextView>(R.id.galleryNextButtonView)
        // The Next button becomes activated once a selection exists.
        host.waitUntil { next.isActivated }
        // Paused, still shown: the selection is saved for coming back
        val pager = host.pager(activity)!!
        // A maximum lifecycle of STARTED pauses the pager while it stays attached. The RESUMED
        // transaction below resumes it, so the restored selection is what Next sends.
        activity.supportFragmentManager.beginTransaction().setMaxLifecycle(pager, Lifecycle.State.STARTED).commitNow()

        activity.findViewById<LinearLayout>(R.id.galleryTitleViewContainer).performClick()
        val albums = activity.findViewById<View>(R.id.albumsParentView)
        host.waitUntil { albums.visibility == View.VISIBLE }
        // Back closes the albums list rather than leaving the gallery.
        activity.onBackPressedDispatcher.onBackPressed()
        host.waitUntil { albums.visibility == View.GONE }
        activity.supportFragmentManager.beginTransaction().setMaxLifecycle(pager, Lifecycle.State.RESUMED).commitNow()

        next.performClick()
        host.waitUntil { activity.results.isNotEmpty() }
        assertEquals(listOf(OpenGalleryMode.NORMAL to listOf(video)), activity.results)
    }

    @Test
    fun anAlbumAddedWhileAwayIsListedOnComingBack() {
        val host = start()
        host.video("Camera", 10)
        val activity = host.open(OpenGalleryMode.NORMAL, listOf(MediaType.Video), max = 5)
        host.grid(activity)
        // The Trips video is added after the grid has loaded, so only a reload on resume can list
        // it.
        host.video("Trips", 20)

        val pager = host.pager(activity)!!
        activity.supportFragmentManager.beginTransaction().setMaxLifecycle(pager, Lifecycle.State.STARTED).commitNow()
        // A pause immediately followed by a resume is enough to trigger that reload.
        activity.supportFragmentManager.beginTransaction().setMaxLifecycle(pager, Lifecycle.State.RESUMED).commitNow()
        activity.findViewById<LinearLayout>(R.id.galleryTitleViewContainer).performClick()

        val albums = activity.findViewById<RecyclerView>(R.id.albumsRecyclerView)
        // Three rows means the parent entry plus Camera and the newly added Trips.
        host.waitUntil { albums.childCount == 3 }
    }

    @Test
    fun nextAsksForTheMinimumFirst() {
        val host = start()
        host.video("Camera", 10)
        // The minimum is 2 while only one video exists and none is selected.
        val activity = host.open(OpenGalleryMode.NORMAL, listOf(MediaType.Video), max = 5, min = 2)
        host.grid(activity)

        activity.findViewById<TextView>(R.id.galleryNextButtonView).performClick()

        assertEquals("Choose at least 2 items", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.results.isEmpty())
    }

    @Test
    fun autoCutLicenceShowsTheSelectedStripAndSendsAutoCut() {
        // A licence with supportAutoCut set to true. In this layout the plain Next button is GONE
        // and the auto-cut buttons are used instead.
        val host = start("""{"client_id": "test", "veSdk": {"supportAutoCut": true}, "features": [], "max_faces": 2}""")
        val video = host.video("Camera", 10)
        val activity = host.open(OpenGalleryMode.NORMAL, listOf(MediaType.Video), max = 5)
        val grid = host.grid(activity)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.galleryNextButtonView).visibility)

        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val strip = activity.findViewById<RecyclerView>(R.id.selectedItemsRecyclerView)
        host.waitUntil { strip.adapter!!.itemCount == 1 }
        // The label counts the items in the selected strip.
        assertEquals("Next (1)", activity.findViewById<TextView>(R.id.autocutNextButtonView).text)

        activity.findViewById<TextView>(R.id.autocutButtonView).performClick()
        // The auto-cut button returns the selection under mode AUTOCUT.
        assertEquals(listOf(OpenGalleryMode.AUTOCUT to listOf(video)), activity.results)
    }

    @Test
    fun backgroundModeListsTheDevicesSimpleResources() {
        val host = start()
        val video = host.video("Camera", 10)
        val image = host.image("Camera", 20)
        // In FEATURE_BACKGROUND the first tab lists videos and tab 1 lists images. After the tab
        // is switched, grid picks whichever page is resumed.
        val activity = host.open(OpenGalleryMode.FEATURE_BACKGROUND, listOf(MediaType.Video, MediaType.Image), max = 1)

        assertEquals(listOf(video), host.ids(host.grid(activity)))
        activity.findViewById<com.google.android.material.tabs.TabLayout>(R.id.galleryTabs).getTabAt(1)!!.select()
        host.waitUntil { host.ids(host.grid(activity)) == listOf(image) }
    }
}
