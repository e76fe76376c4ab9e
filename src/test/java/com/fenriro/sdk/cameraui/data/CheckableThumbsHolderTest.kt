/*
 * Checks CheckableThumbsHolder's picked state over a provider that offers one video. After
 * prepareResources the list holds an empty thumb first and the video second, and exactly one of
 * them is checked at a time. Dispatchers.Unconfined runs the holder's coroutine work at once in
 * the calling thread.
 */
package com.fenriro.sdk.cameraui.data

import android.net.Uri
import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource
import com.fenriro.sdk.core.media.gallery.SimpleMediaDataProvider
import com.fenriro.sdk.core.media.gallery.Video
import com.fenriro.sdk.test.LicenseTestHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CheckableThumbsHolderTest {

    @Before fun grant() = LicenseTestHelper.grant()

    @After fun reset() = LicenseTestHelper.reset()

    private val video = Video(Uri.parse("file:///bg.mp4"), "bg", "album", 1_000, null)

    /**
     * Both provider methods answer with the same video, so any Uri converts to it.
     */
    private val holder = CheckableThumbsHolder(object : SimpleMediaDataProvider {
        override fun loadSimpleGalleryResources(): List<SimpleGalleryResource> = listOf(video)
        override fun convertToSimpleGalleryResource(uri: Uri): SimpleGalleryResource = video
    }, Dispatchers.Unconfined)

    private fun checked(): List<Boolean> {
        // Runs pending main-looper tasks first, so a value posted to checkableThumbs is visible
        // before it is read.
        ShadowLooper.idleMainLooper()
        return holder.checkableThumbs.value!!.map { it.checked }
    }

    @Test
    fun backgroundThumbsStartOnTheEmptyOneAndTogglingAPickedThumbGoesBackToIt() = runBlocking {
        holder.prepareResources()
        assertEquals(listOf(true, false), checked())

        holder.toggleSelection(video)
        assertEquals(listOf(false, true), checked())

        holder.toggleSelection(video)
        assertEquals(listOf(true, false), checked())

        // Toggling the empty thumb keeps it picked.
        holder.toggleSelection(holder.checkableThumbs.value!!.first().data)
        assertEquals(listOf(true, false), checked())
    }
}
