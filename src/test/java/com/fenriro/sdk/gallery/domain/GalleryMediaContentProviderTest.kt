/*
 * Drives the gallery flow end to end through GalleryTestHost. It opens the gallery for videos with
 * a maximum of two, then checks the newest-first grid, the selection numbered in tap order, the
 * toast when the limit is exceeded, and the ids handed back to HostActivity. Each test instance
 * builds its own host, and tearDown stops it.
 */
package com.fenriro.sdk.gallery.domain

import android.widget.TextView
import com.fenriro.sdk.core.domain.OpenGalleryMode
import com.fenriro.sdk.core.media.MediaType
import com.fenriro.sdk.gallery.GalleryTestHost
import com.fenriro.sdk.gallery.R
import com.fenriro.sdk.gallery.ui.widget.RadioButtonWithNumber
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GalleryMediaContentProviderTest {

    private val host = GalleryTestHost()

    @After
    fun tearDown() = host.stop()

    @Test
    fun picksVideosNewestFirstNumberedUpToTheMaximumAndHandsThemBack() {
        val oldest = host.video("Camera", 10)
        val middle = host.video("Camera", 20)
        val newest = host.video("Camera", 30)
        // The image is the newest medium but must not appear, because only videos are requested.
        host.image("Camera", 40)

        val activity = host.open(OpenGalleryMode.NORMAL, listOf(MediaType.Video), max = 2)
        val grid = host.grid(activity)
        assertEquals(listOf(newest, middle, oldest), host.ids(grid))

        fun thumb(position: Int) = grid.findViewHolderForAdapterPosition(position)!!.itemView
        // The middle video is tapped first, so numbering follows tap order rather than grid
        // position: middle gets "1" and newest gets "2".
        thumb(1).performClick()
        host.waitUntil { thumb(1).findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn).serialNumber == "1" }
        thumb(0).performClick()
        host.waitUntil { thumb(0).findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn).serialNumber == "2" }

        // A third tap exceeds the maximum of 2. It shows the toast and leaves the oldest video
        // unnumbered.
        thumb(2).performClick()
        host.waitUntil { ShadowToast.getTextOfLatestToast() == "You can select only 2 items" }
        assertEquals("", thumb(2).findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn).serialNumber)

        activity.findViewById<TextView>(R.id.galleryNextButtonView).performClick()
        // The ids arrive in selection order, middle then newest, not in grid order.
        assertEquals(listOf(OpenGalleryMode.NORMAL to listOf(middle, newest)), activity.results)
    }
}
