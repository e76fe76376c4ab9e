/*
 * Checks VideoEditorUtils' pre-flight checks on real files. An ffmpeg clip and a PNG pass, while a
 * text file named .mp4 and a file of unknown type fail. An empty list passes. Each test grants a
 * licence, starts Koin with the SDK module and registers an AVC decoder in Robolectric's codec
 * list. After each test, Koin is stopped and the licence is reset.
 */
package com.fenriro.sdk.ve.ext

import android.graphics.Bitmap
import android.net.Uri
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.TestMedia
import com.fenriro.sdk.ve.di.VeSdkKoinModule
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoEditorUtilsTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The context has a native library directory set, which Robolectric leaves unset.
     */
    private val context = TestMedia.context()

    @Before
    fun start() {
        LicenseTestHelper.grant()
        startKoin {
            androidContext(context)
            modules(VeSdkKoinModule().module)
        }
        // Registers the AVC decoder in Robolectric's codec list for the clip's check.
        TestMedia.addAvcDecoder()
    }

    @After
    fun stop() {
        // stopKoin clears the global container, so the next test's startKoin does not meet one
        // already started.
        stopKoin()
        LicenseTestHelper.reset()
    }

    @Test
    fun preFlightAcceptsGoodVideoAndImageAndRejectsBrokenFile() {
        val video = TestMedia.video(tmp.root)
        val image = File(tmp.root, "picture.png").apply {
            // A real 32 x 24 PNG is written, so the image check reads actual image data.
            outputStream().use { Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // A file named .mp4 that holds plain text must fail the check.
        val broken = tmp.newFile("broken.mp4").apply { writeText("not a video") }

        assertTrue(VideoEditorUtils.isSupportsVideoEditor)
        assertTrue(VideoEditorUtils.isValidData(context, listOf(Uri.fromFile(video))))
        assertTrue(VideoEditorUtils.isValidData(context, listOf(Uri.fromFile(image))))
        assertFalse(VideoEditorUtils.isValidData(context, listOf(Uri.fromFile(broken))))
    }

    @Test
    fun emptyListIsValidAndUnknownTypeIsSkipped() {
        // An empty list has nothing to reject and passes.
        assertTrue(VideoEditorUtils.isValidData(context, emptyList()))
        // A file with an unknown extension, never created here, makes the list invalid.
        assertFalse(VideoEditorUtils.isValidData(context, listOf(Uri.fromFile(File(tmp.root, "notes.unknownext")))))
    }
}
