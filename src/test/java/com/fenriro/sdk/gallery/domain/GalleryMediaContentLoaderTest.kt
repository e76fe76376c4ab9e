/*
 * Checks GalleryMediaContentLoader directly against TestMediaStore, with a 1000 ms minimum video
 * length and a validation wrapper that accepts everything. The single test inserts four rows, then
 * checks three things: the merged media list order and types, the video-only list, and the album
 * list with its parent entry. Because the loader is called straight from the test thread, no
 * looper pumping is needed.
 */
package com.fenriro.sdk.gallery.domain

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import com.fenriro.sdk.core.data.MediaDataGalleryValidationWrapper
import com.fenriro.sdk.core.data.MediaDataGalleryValidator
import com.fenriro.sdk.core.data.MediaValidationResultType
import com.fenriro.sdk.core.media.MediaType
import com.fenriro.sdk.gallery.TestMediaStore
import com.fenriro.sdk.gallery.data.ImageGalleryResource
import com.fenriro.sdk.gallery.data.VideoGalleryResource
import com.fenriro.sdk.test.LicenseTestHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GalleryMediaContentLoaderTest {

    private val context = RuntimeEnvironment.getApplication()
    private val valid = object : MediaDataGalleryValidator {
        override fun getValidationResult(uri: Uri) = MediaValidationResultType.VALID_FILE
    }
    private lateinit var loader: GalleryMediaContentLoader

    @Before
    fun setUp() {
        LicenseTestHelper.grant()
        Robolectric.setupContentProvider(TestMediaStore::class.java, "media")
        // The second argument, 1000 ms, is the minimum video length. The 500 ms video inserted
        // below falls under it.
        loader = GalleryMediaContentLoader(context, 1000L, MediaDataGalleryValidationWrapper(context, valid, valid))
    }

    @After
    fun tearDown() = LicenseTestHelper.reset()

    /**
     * Unlike GalleryTestHost.add, this helper sets no display name and returns no id.
     */
    private fun add(type: Int, album: String, added: Long, mime: String, duration: Long = 0L) {
        context.contentResolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
            put(FileColumns.MEDIA_TYPE, type)
            put(FileColumns.BUCKET_DISPLAY_NAME, album)
            put(FileColumns.DATE_ADDED, added)
            put(FileColumns.MIME_TYPE, mime)
            put(FileColumns.DURATION, duration)
            put(FileColumns.WIDTH, 720)
            put(FileColumns.HEIGHT, 1280)
        })
    }

    @Test
    fun mediaListNewestFirstAndAlbumsGroupUnderTheParent() {
        add(FileColumns.MEDIA_TYPE_VIDEO, "Camera", 10, "video/mp4", 5000)
        add(FileColumns.MEDIA_TYPE_IMAGE, "Downloads", 20, "image/png")
        add(FileColumns.MEDIA_TYPE_VIDEO, "Camera", 30, "video/mp4", 500) // shorter than the minimum
        add(FileColumns.MEDIA_TYPE_IMAGE, "Camera", 40, "image/jpeg")

        // Trace: the video added at 30 is dropped as too short. Newest first leaves the Camera
        // image at 40, the Downloads image at 20 and the Camera video at 10, which gives the album
        // order Camera, Downloads, Camera.
        val media = loader.loadGalleryMediaData(listOf(MediaType.Video, MediaType.Image))
        assertEquals(listOf("Camera", "Downloads", "Camera"), media.map { it.album })
        assertTrue(media[0] is ImageGalleryResource && media[1] is ImageGalleryResource)
        assertEquals(5000L, (media[2] as VideoGalleryResource).durationMs)
        // Only the 5000 ms video survives; the 500 ms one is filtered out here too.
        assertEquals(listOf(media[2]), loader.loadGalleryVideos())

        // The first entry is a parent titled with the given "All" that counts all three media.
        // Camera counts two (the image at 40 and the video at 10) and Downloads counts one.
        val albums = loader.loadAlbums("All", listOf(MediaType.Video, MediaType.Image))
        assertEquals(listOf("All", "Camera", "Downloads"), albums.map { it.title })
        assertEquals(listOf(true, false, false), albums.map { it.isParent })
        assertEquals(listOf(3, 2, 1), albums.map { it.itemsCount })
        // The Camera album's uri equals media[0], which is its newest item, the image added at 40.
        assertEquals(media[0].sourceUri, albums[1].sourceUri)
    }
}
