/*
 * Turns a solid-colour bitmap into a video through StoriesMaker, as for a camera photo, and checks
 * the file by probing it. Session storage comes from a proxy that names the camera folder and the
 * output file, so the clip lands at a known path. Its frame must follow the editor's aspect and
 * its length the configured slideshow duration.
 */
package com.fenriro.sdk.veui.domain.managers

import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.net.toUri
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.domain.DefaultAspectRatioProvider
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.TestMedia
import com.fenriro.sdk.ve.domain.VideoEditorSizeResolver
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.EditorSessionHelper
import java.io.File
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Image to video as the camera uses it for a photo. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoriesMakerTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun grant() = LicenseTestHelper.grant()

    @After
    fun reset() = LicenseTestHelper.reset()

    @Test
    fun cameraPictureBecomesAClipOfTheConfiguredLengthInTheEditorsAspect() = runBlocking {
        val context = TestMedia.context()
        // 161 by 121 is far from 9:16, so a 9:16 result shows that the output size comes from the
        // editor and not from the picture.
        val picture = Bitmap.createBitmap(161, 121, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val camera = folder.newFolder("camera")
        // Only the storage folder and the file name are answered; any other call on the helper
        // gets null.
        val session = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EditorSessionHelper::class.java)) { _, method, _ ->
            when (method.name) {
                "getCameraStorage" -> camera
                "generateTimestampFileName" -> "photo.mp4"
                else -> null
            }
        } as EditorSessionHelper
        val config = EditorConfig()
        val maker = StoriesMaker(
            session, config, VideoEditorSizeResolver(DefaultAspectRatioProvider()),
            MediaResolutionProvider(context), DefaultAspectRatioProvider(), context
        )

        // A null result fails the test here.
        val details = maker.createFromBitmap(picture)!!

        val video = File(camera, "photo.mp4")
        assertEquals(video.toUri(), details.sourceUri)
        assertEquals(VideoSourceType.CAMERA_SLIDESHOW, details.type)
        // The probe prints width and height on separate lines, and the ratio may be 0.02 off 9:16.
        val (width, height) = TestMedia.probe(video, "stream=width,height").lines().map { it.toDouble() }
        assertEquals(9.0 / 16.0, width / height, 0.02)
        // The configured duration is in milliseconds and the probe reports seconds, so it is
        // divided by 1000 and allowed 0.1 s either way.
        assertEquals(config.slideShowSourceVideoDurationMs / 1000.0, TestMedia.probe(video, "format=duration").toDouble(), 0.1)
    }
}
