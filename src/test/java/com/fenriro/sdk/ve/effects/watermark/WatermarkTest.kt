/*
 * Checks the expired-token watermark bitmap, then how BitmapWatermarkBuilder places it on a frame.
 * It also checks that withWatermark adds a watermark to a copy of Effects only when the provider
 * has a bitmap. Native graphics mode lets the test read real pixels back from drawn bitmaps. A
 * licence is granted before each test and cleared after it.
 */
package com.fenriro.sdk.ve.effects.watermark

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Size
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.ext.withWatermark
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatermarkTest {

    @Before
    fun grant() = LicenseTestHelper.grant()

    @After
    fun reset() = LicenseTestHelper.reset()

    @Test
    fun expiredTokenWatermarkIsDrawnIntoTheBuiltObject() {
        val provider = ExpiredTokenWatermarkProvider(RuntimeEnvironment.getApplication())
        val bitmap = provider.watermarkBitmap
        // The plate is in the corner, the white notice over it.
        assertEquals(0x99000000.toInt(), bitmap.getPixel(0, 0))
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // A pixel that is both strongly red and nearly opaque counts as part of the light notice
        // text.
        assertTrue(pixels.any { Color.red(it) > 200 && Color.alpha(it) > 200 })

        val watermark = BitmapWatermarkBuilder(provider)
            .buildWatermarkObject(WatermarkAlignment.BottomRight(marginBottomPx = 16f, marginRightPx = 16f))!!
        // Render params are read only after the renderer is created for a 1080 x 1920 frame.
        watermark.createEffectRenderer(Size(1080, 1920))
        // The params hold four x,y corner pairs: indices 0 and 1 are the first corner, 6 and 7 the
        // last.
        val corners = FloatArray(8).also { watermark.renderParamsProvider.getRenderParams()!!.get(it) }
        // Wider than tall: scaled to a quarter of the width, at the bottom-right margins.
        assertEquals(1064f, corners[6], 0f)
        assertEquals(1904f, corners[7], 0f)
        assertEquals(270f, corners[6] - corners[0], 1f)
        assertEquals(5, watermark.type)
    }

    @Test
    fun watermarkIsAddedToACopyOnlyWhenThereIsABitmap() {
        val effects = Effects()
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        val withMark = effects.withWatermark(BitmapWatermarkBuilder(object : WatermarkProvider {
            override val watermarkBitmap = bitmap
        }), WatermarkAlignment.Center)
        val without = effects.withWatermark(BitmapWatermarkBuilder(object : WatermarkProvider {
            override val watermarkBitmap: Bitmap? = null
        }), WatermarkAlignment.Center)

        assertEquals(1, withMark.visualStack.size)
        assertTrue(withMark.visualStack.first().drawable is WatermarkObjectDrawable)
        // A provider with a null bitmap adds nothing.
        assertEquals(0, without.visualStack.size)
        // The original Effects stays empty, so withWatermark returns a new object rather than
        // changing its receiver.
        assertEquals(0, effects.visualStack.size)
    }
}
