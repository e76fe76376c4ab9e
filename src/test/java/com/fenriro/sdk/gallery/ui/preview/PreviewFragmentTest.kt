/*
 * Opens PreviewFragment by long-pressing a grid thumbnail and finds it by PreviewFragment.TAG in
 * the activity's fragment manager. For an image, the preview loads through RecordingImageLoader
 * and offers a "Select" action. Tapping that action closes the preview and numbers the thumbnail
 * 1. For a video, the preview shows its surface, and back closes it.
 */
package com.fenriro.sdk.gallery.ui.preview

import android.content.ContentUris
import android.view.SurfaceView
import android.widget.TextView
import com.fenriro.sdk.core.domain.OpenGalleryMode
import com.fenriro.sdk.core.media.MediaType
import com.fenriro.sdk.gallery.GalleryTestHost
import com.fenriro.sdk.gallery.R
import com.fenriro.sdk.gallery.ui.widget.RadioButtonWithNumber
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreviewFragmentTest {

    private val host = GalleryTestHost()

    @After
    fun tearDown() = host.stop()

    /**
     * Returns null when no fragment with the tag is attached, which is how the waits below detect
     * that the preview has closed.
     */
    private fun preview(activity: com.fenriro.sdk.gallery.HostActivity) =
        activity.supportFragmentManager.findFragmentByTag(PreviewFragment.TAG) as PreviewFragment?

    @Test
    fun aLongPressedImagePreviewsThroughTheImageLoaderAndSelectsFromThere() {
        val image = host.image("Camera", 10)
        val activity = host.open(OpenGalleryMode.NORMAL, listOf(MediaType.Image), max = 3)
        val thumb = host.grid(activity).findViewHolderForAdapterPosition(0)!!.itemView

        thumb.performLongClick()
        host.waitUntil { preview(activity)?.view != null }
        val previewView = preview(activity)!!.requireView()
        // loaded records every load in order, so the preview's load is the last entry and must be
        // the long-pressed image.
        assertEquals(image, ContentUris.parseId(host.imageLoader.loaded.last()))
        assertEquals("Select", previewView.findViewById<TextView>(R.id.previewActionBtn).text)

        previewView.findViewById<TextView>(R.id.previewActionBtn).performClick()
        host.waitUntil { preview(activity) == null }
        // This is the first selection, so the number shown is "1".
        host.waitUntil { thumb.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn).serialNumber == "1" }
    }

    @Test
    fun aLongPressedVideoPlaysInThePreviewPlayer() {
        host.video("Camera", 10)
        val activity = host.open(OpenGalleryMode.NORMAL, listOf(MediaType.Video), max = 3)

        host.grid(activity).findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        host.waitUntil { preview(activity)?.view != null }

        // isShown holds only when the surface and all of its ancestors are visible and attached to
        // a window.
        assertTrue(preview(activity)!!.requireView().findViewById<SurfaceView>(R.id.previewVideoSurface).isShown)
        // Back dismisses the preview, which detaches the fragment.
        activity.onBackPressedDispatcher.onBackPressed()
        host.waitUntil { preview(activity) == null }
    }
}
