/*
 * Checks that SlideShowTask turns pictures into an MP4 of a set frame size whose length is the sum
 * of the pictures' lengths. It also checks failure on an unreadable source, and the placement
 * ScalerBalanced computes. Native graphics mode makes Bitmap operations real rather than
 * simulated. Output is inspected through TestMedia.probe.
 */
package com.fenriro.sdk.ve.slideshow

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Size
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.TestMedia
import com.fenriro.sdk.ve.VETaskException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import android.net.Uri
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SlideShowTaskTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun grant() = LicenseTestHelper.grant()

    @After
    fun reset() = LicenseTestHelper.reset()

    @Test
    fun imageBecomesClipOfTheConfiguredLength() {
        // 300×200 matches neither the size nor the ratio of the 320×240 frame.
        val picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val out = File(tmp.root, "slide.mp4")

        SlideShowTask.makeVideo(
            SlideShowTask.Params.create(
                TestMedia.context(), Size(320, 240), out,
                listOf(SlideShowSource.Picture(picture, 1500)), selectedAnimation = true
            )
        )

        // The probe prints width and height on separate lines.
        assertEquals("320\n240", TestMedia.probe(out, "stream=width,height"))
        // 1500 ms gives 1.5 s, give or take 0.05.
        assertEquals(1.5, TestMedia.probe(out, "format=duration").toDouble(), 0.05)
    }

    @Test
    fun unreadablePictureFailsWithoutOutput() {
        val out = File(tmp.root, "slide.mp4")
        // The picture file is never created.
        val params = SlideShowTask.Params.create(
            TestMedia.context(), Size(320, 240), out,
            listOf(SlideShowSource.File(Uri.fromFile(File(tmp.root, "missing.png")), 1000)), selectedAnimation = false
        )

        assertThrows(VETaskException::class.java) { SlideShowTask.makeVideo(params) }
        // A failed run leaves no partial output.
        assertFalse(out.exists())
    }

    @Test
    fun balancedScalerKeepsThePictureWholeAndCentred() {
        val square = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // Worked: a square fitted into 1080×1920 scales to 1080×1080, and (1920 − 1080) / 2 = 420
        // places it from 420 to 1500 vertically.
        assertEquals(android.graphics.Rect(0, 420, 1080, 1500), ScalerBalanced().makeScaleRect(Size(1080, 1920), square))
        val tall = Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888)
        // Worked: 100×400 scales to 480×1920, and (1080 − 480) / 2 = 300 places it from 300 to 780
        // horizontally.
        assertEquals(android.graphics.Rect(300, 0, 780, 1920), ScalerBalanced().makeScaleRect(Size(1080, 1920), tall))
    }
}
