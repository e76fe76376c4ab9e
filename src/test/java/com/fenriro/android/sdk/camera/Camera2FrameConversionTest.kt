/*
 * Exercises the static frame converters on Camera2 with small hand-built frames in direct
 * ByteBuffers. rotate420 turns planar 4:2:0 Y, U and V planes a quarter turn clockwise.
 * setCameraRGBATo420 turns row-padded RGBA into planar Y, U and V, and setCameraRGBA2YUVBuffer
 * writes interleaved chroma pairs. Each test grants the license first and resets it afterwards,
 * builds its inputs with direct(), and compares each output buffer in full, read through bytes(),
 * against signed bytes from bytes(vararg).
 */
package com.fenriro.android.sdk.camera

import com.fenriro.sdk.test.LicenseTestHelper
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class Camera2FrameConversionTest {

    @Before
    fun setUp() = LicenseTestHelper.grant()

    @After
    fun tearDown() = LicenseTestHelper.reset()

    /**
     * Each Int is truncated to a byte, so 255 is stored as the signed byte -1 with the same bits.
     * The rewind leaves position 0, so the converter reads from the first byte.
     */
    private fun direct(vararg bytes: Int): ByteBuffer =
        ByteBuffer.allocateDirect(bytes.size).apply { bytes.forEach { put(it.toByte()) }; rewind() }

    /**
     * Reads the whole capacity through a rewound duplicate. Whatever position the converter left
     * on the buffer is ignored and left untouched, and any byte never written shows as 0, since
     * allocateDirect zero-fills.
     */
    private fun ByteBuffer.bytes() = ByteArray(capacity()).also { duplicate().apply { rewind() }.get(it) }

    /**
     * Expected values go through the same toByte truncation as direct(), so 235 and 240 compare
     * equal to the signed bytes that the output buffers hold.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun rotate420TurnsPlanesClockwise() {
        // 4x2 frame: Y rows 1 2 3 4 / 5 6 7 8, chroma 2x1.
        val y90 = ByteBuffer.allocateDirect(8)
        val u90 = ByteBuffer.allocateDirect(2)
        val v90 = ByteBuffer.allocateDirect(2)
        // Arguments are the source width and height, then the source Y, U and V planes, then the
        // three destinations. Y takes 4*2 = 8 bytes and each chroma plane takes (4/2)*(2/2) = 2
        // bytes.
        Camera2.rotate420(4, 2, direct(1, 2, 3, 4, 5, 6, 7, 8), direct(10, 11), direct(20, 21), y90, u90, v90)
        // 2 wide, 4 high: the bottom row becomes the left column.
        assertArrayEquals(bytes(5, 1, 6, 2, 7, 3, 8, 4), y90.bytes())
        // The 2x1 chroma plane becomes 1 wide and 2 high, with 10 above 11, so its bytes keep
        // their order.
        assertArrayEquals(bytes(10, 11), u90.bytes())
        assertArrayEquals(bytes(20, 21), v90.bytes())
    }

    @Test
    fun rgbaTo420GivesStudioRangeLumaAndBlockChroma() {
        // 2x2: white, black on top; white, black below; rows padded to 12 bytes.
        val rgba = direct(
            255, 255, 255, 255, 0, 0, 0, 255, 9, 9, 9, 9,
            255, 255, 255, 255, 0, 0, 0, 255, 9, 9, 9, 9,
        )
        // One luma byte per pixel, and one U and one V byte for the single 2x2 block.
        val y = ByteBuffer.allocateDirect(4)
        val u = ByteBuffer.allocateDirect(1)
        val v = ByteBuffer.allocateDirect(1)
        // The stride is 12, not 2*4 = 8. The trailing 9s in each row must be skipped, or they
        // would be read as a third pixel.
        Camera2.setCameraRGBATo420(2, 2, 12, rgba, y, u, v)
        // White gives the studio-range top of 235 and black gives the bottom of 16.
        assertArrayEquals(bytes(235, 16, 235, 16), y.bytes())
        // The block's mean is grey, which has no chroma.
        assertArrayEquals(bytes(128), u.bytes())
        assertArrayEquals(bytes(128), v.bytes())
    }
    @Test
    fun rotatingTwiceAndThriceGives180And270() {
        var planes = listOf(direct(1, 2, 3, 4, 5, 6, 7, 8), direct(10, 11), direct(20, 21))
        var width = 4
        var height = 2
        // Each pass rotates the previous pass's output. turns[0], turns[1] and turns[2] hold the
        // 90, 180 and 270 degree results.
        val turns = (1..3).map {
            val out = listOf(ByteBuffer.allocateDirect(8), ByteBuffer.allocateDirect(2), ByteBuffer.allocateDirect(2))
            Camera2.rotate420(width, height, planes[0], planes[1], planes[2], out[0], out[1], out[2])
            planes = out
            // Swaps the two values: also sees the old height, the lambda sets height to the old
            // width, and width takes the old height. A quarter turn swaps the frame's dimensions.
            width = height.also { height = width }
            // Copies the bytes into lists right away, because these buffers become the next pass's
            // input.
            out.map { it.bytes().toList() }
        }
        // After two turns the frame is 4x2 again with every row and column reversed, so 1..8 reads
        // 8..1. The 2x1 chroma reverses to 11, 10 in the same way.
        assertArrayEquals(bytes(8, 7, 6, 5, 4, 3, 2, 1), turns[1][0].toByteArray())
        assertArrayEquals(bytes(11, 10), turns[1][1].toByteArray())
        // 270 clockwise is 90 counter-clockwise: the right column becomes the top row.
        assertArrayEquals(bytes(4, 8, 3, 7, 2, 6, 1, 5), turns[2][0].toByteArray())
        // Turning the chroma 2x1 row 11, 10 once more stacks 11 above 10, so V reads 21, 20.
        assertArrayEquals(bytes(21, 20), turns[2][2].toByteArray())
    }

    @Test
    fun redGivesBt601StudioRangeValuesInPlanesAndInterleavedChroma() {
        // 16 bytes are 4 pixels of R=255, G=0, B=0, A=255, and the stride of 8 means the rows
        // carry no padding.
        val red = direct(*IntArray(16) { if (it % 4 == 1 || it % 4 == 2) 0 else 255 })
        val y = ByteBuffer.allocateDirect(4)
        val u = ByteBuffer.allocateDirect(1)
        val v = ByteBuffer.allocateDirect(1)
        Camera2.setCameraRGBATo420(2, 2, 8, red, y, u, v)
        // These match the BT.601 studio-range integer formula for pure red: Y = ((66*255 + 128) >>
        // 8) + 16 = 82, U = ((-38*255 + 128) >> 8) + 128 = 90, V = ((112*255 + 128) >> 8) + 128 =
        // 240.
        assertArrayEquals(bytes(82, 82, 82, 82), y.bytes())
        assertArrayEquals(bytes(90), u.bytes())
        assertArrayEquals(bytes(240), v.bytes())

        val uv = ByteBuffer.allocateDirect(2)
        val vu = ByteBuffer.allocateDirect(2)
        // This call has no luma output. It takes the same RGBA input and fills two buffers with a
        // chroma pair each.
        Camera2.setCameraRGBA2YUVBuffer(2, 2, 8, red, uv, vu)
        // The two buffers hold the same pair in opposite orders: U then V in the first, V then U
        // in the second.
        assertArrayEquals(bytes(90, 240), uv.bytes())
        assertArrayEquals(bytes(240, 90), vu.bytes())
    }
}
