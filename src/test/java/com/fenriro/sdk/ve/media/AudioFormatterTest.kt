/*
 * Runs AudioFormatterInternal with one FormatterInfo, an ffmpeg one-second fade-in set for the
 * window from Rational(0) to Rational(1), over generated sample holders. Holders inside the window
 * come back filtered, with the same byte count. Holders outside the window, and end-of-file
 * holders, come back as the very same object.
 */
package com.fenriro.sdk.ve.media

import android.os.ParcelUuid
import com.fenriro.sdk.core.domain.Rational
import com.fenriro.sdk.core.media.SimpleAudioSamplesHolder
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.TestMedia
import com.fenriro.sdk.ve.processing.FFmpeg
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AudioFormatterTest {

    private val ffmpeg = FFmpeg(TestMedia.context())
    private val fadeIn = AudioFormatterInternal(
        listOf(FormatterInfo(ParcelUuid(UUID.randomUUID()), Rational(0), Rational(1), "afade=t=in:d=1"))
    )

    @Before
    fun grant() = LicenseTestHelper.grant()

    @After
    fun reset() = LicenseTestHelper.reset()

    /** One second of 16-bit stereo samples at 44.1 kHz, all at [level]. */
    private fun second(timestampSec: Rational, level: Short = 10000) = SimpleAudioSamplesHolder(
        timestampSec,
        ByteBuffer.allocate(44100 * 4).order(ByteOrder.nativeOrder()).apply {
            // 44100 frames × 2 channels = 88200 shorts, which fill the 176400-byte buffer; flip
            // then readies the buffer to be read from 0.
            repeat(44100 * 2) { putShort(level) }
            flip()
        }
    )

    @Test
    fun fadeInRampsSamplesInsideItsWindow() {
        // The output is read in native order, the order the samples were written in.
        val out = fadeIn.format(ffmpeg, second(Rational(0))).buffer.order(ByteOrder.nativeOrder())

        assertEquals(44100 * 4, out.remaining())
        // A level under 100, against the input's 10000, means the first sample is near silence.
        assertTrue(out.getShort(0) < 100)
        // Byte 176000 is frame 44000, about 0.998 s in, where the fade is almost complete.
        assertTrue(out.getShort(44000 * 4) > 9000)
    }

    @Test
    fun samplesOutsideTheWindowAndEofPassUnchanged() {
        val later = second(Rational(2))
        val eof = FormatterEofHolder(Rational(0))

        // assertSame checks identity, so no copy is made.
        assertSame(later, fadeIn.format(ffmpeg, later))
        assertSame(eof, fadeIn.format(ffmpeg, eof))
    }
}
