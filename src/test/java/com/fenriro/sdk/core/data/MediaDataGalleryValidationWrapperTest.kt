/*
 * Checks that MediaDataGalleryValidationWrapper sends pictures to ImageGalleryValidator and videos
 * to the given video validator, and answers UNSUPPORTED_FORMAT for anything else. The video
 * validator here always reports BROKEN_FILE and records each Uri it sees, so videosChecked shows
 * which files went down the video path.
 */
package com.fenriro.sdk.core.data

import android.graphics.Bitmap
import android.net.Uri
import com.fenriro.sdk.ve.media.ImageGalleryValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaDataGalleryValidationWrapperTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    private val videosChecked = mutableListOf<Uri>()
    /**
     * Records every Uri it is asked about and reports it broken.
     */
    private val videoValidator = object : MediaDataGalleryValidator {
        override fun getValidationResult(uri: Uri) = MediaValidationResultType.BROKEN_FILE.also { videosChecked += uri }
    }
    private val wrapper = MediaDataGalleryValidationWrapper(context, videoValidator, ImageGalleryValidator(context))

    @Test
    fun picturesAndVideosGoToTheirValidators() {
        val picture = folder.newFile("photo.png").apply {
            // A real 4 × 4 PNG, so the image validator can decode it.
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val result = wrapper.validate(Uri.fromFile(picture))
        assertEquals(MediaValidationResultType.VALID_FILE, result)
        assertTrue(result.isValidFile())

        // An empty .mp4 still goes to the video validator, which decides the result.
        val video = Uri.fromFile(folder.newFile("clip.mp4"))
        assertEquals(MediaValidationResultType.BROKEN_FILE, wrapper.validate(video))
        assertEquals(listOf(video), videosChecked)
    }

    @Test
    fun unreadablePictureAndOtherTypesAreNotValid() {
        val missing = java.io.File(folder.root, "gone.jpg")
        // The missing .jpg still goes to the picture check, so the kind is picked from the name,
        // and the unreadable file is reported broken.
        assertEquals(MediaValidationResultType.BROKEN_FILE, wrapper.validate(Uri.fromFile(missing)))
        assertFalse(MediaValidationResultType.BROKEN_FILE.isValidFile())

        assertEquals(MediaValidationResultType.UNSUPPORTED_FORMAT, wrapper.validate(Uri.fromFile(folder.newFile("notes.txt"))))
        // Uri.EMPTY is unsupported too.
        assertEquals(MediaValidationResultType.UNSUPPORTED_FORMAT, wrapper.validate(Uri.EMPTY))
        // Neither the text file nor the empty Uri reached the video validator.
        assertTrue(videosChecked.isEmpty())
    }
}
