/*
 * Runs GifMaker over FFmpeg. A real video yields a GIF file, while a source that is not a video
 * yields false and leaves no output file behind.
 */
package com.fenriro.sdk.ve.processing

import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.TestMedia
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GifMakerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val gifMaker = GifMaker(FFmpeg(TestMedia.context()))

    @Before
    fun grant() = LicenseTestHelper.grant()

    @After
    fun reset() = LicenseTestHelper.reset()

    @Test
    fun makesGifPreviewOfVideo() {
        val video = TestMedia.video(tmp.root)
        val gif = File(tmp.root, "preview.gif")

        // Only the first second is used, scaled to 80 px wide; overwrite lets an existing file be
        // replaced.
        assertTrue(gifMaker.make(video.absolutePath, GifMaker.Params(gif, 0L..1000L, width = 80), overwrite = true))
        // Every GIF89a file starts with these six ASCII bytes.
        assertEquals("GIF89a", gif.readBytes().copyOf(6).decodeToString())
    }

    @Test
    fun brokenSourceGivesFalseAndNoFile() {
        val broken = tmp.newFile("broken.mp4").apply { writeText("not a video") }
        val gif = File(tmp.root, "preview.gif")

        // Every other parameter keeps its default.
        assertFalse(gifMaker.make(broken.absolutePath, GifMaker.Params(gif), overwrite = true))
        assertFalse(gif.exists())
    }
}
