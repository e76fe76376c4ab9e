/*
 * Runs MediaMuxerWrapper end to end against a fake AAC encoder registered on ShadowMediaCodec.
 * Audio goes in through its audioSender, and the test checks the bytes that land in the output
 * files. The helper record calls prepare, startRecording, the sends, a wait for three
 * encoded-audio signals, stopRecording and waitForFinish, in that order. Because the encoder only
 * flips bits, undoing the flip recovers the PCM that was fed in, which lets the second test check
 * mixing and clipping sample by sample.
 */
package com.fenriro.sdk.core.encoding

import android.media.MediaFormat
import android.net.Uri
import android.util.Size
import com.fenriro.sdk.core.domain.Rational
import com.fenriro.sdk.core.encoding.sync.EncoderSync
import com.fenriro.sdk.core.media.RecordingParams
import com.fenriro.sdk.core.media.SimpleAudioSamplesHolder
import com.fenriro.sdk.test.LicenseTestHelper
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MediaMuxerWrapperTest {

    /**
     * Written from the completion callback under a lock, since that callback may run off the test
     * thread; each entry pairs a finished file with its error.
     */
    private val completed = mutableListOf<Pair<File, Throwable?>>()
    /**
     * Three counts, matching the three chunks that set the pace in each test; setAudioEncoded
     * counts it down.
     */
    private val audioEncoded = CountDownLatch(3)
    private val sync = object : EncoderSync {
        override fun setVideoEncoded() {}
        override fun setAudioEncoded() = audioEncoded.countDown()
    }

    @Before
    fun setUp() {
        // Granted before each test and reset after it.
        LicenseTestHelper.grant()
        // The fake AAC encoder flips bits, so the file shows what went through it.
        ShadowMediaCodec.addEncoder(RecordingParams.getAudioMIME(), ShadowMediaCodec.CodecConfig(1024, 1024) { input, output ->
            while (input.hasRemaining()) output.put((input.get().toInt() xor 0x5A).toByte())
        })
    }

    @After
    fun tearDown() = LicenseTestHelper.reset()

    /**
     * Returns the main output file once the muxer has finished; completion callbacks land in
     * completed.
     */
    private fun record(audio: AudioEncodeData, send: (AudioDataSender) -> Unit): File {
        val file = File.createTempFile("record", ".mp4")
        val muxer = MediaMuxerWrapper(
            { f, e -> synchronized(completed) { completed += f to e } }, null,
            EncoderAudioSenderThreadFactory(audio.sources), file.path, audio, sync, 0, 1f,
            MediaFormat.createVideoFormat("video/avc", 64, 64), Size(64, 64), false
        )
        muxer.prepare()
        muxer.startRecording()
        send(muxer.audioSender)
        // Encoded audio waits for the video track, which the end of the video stream brings.
        assertTrue(audioEncoded.await(5, TimeUnit.SECONDS))
        muxer.stopRecording()
        muxer.waitForFinish()
        return file
    }

    /**
     * The Rational is index over 10, so chunks 0, 1 and 2 get 0, 1/10 and 2/10; native order
     * matches how the samples are read back.
     */
    private fun holder(bytes: ByteArray, index: Int) = SimpleAudioSamplesHolder(
        Rational(index.toLong(), 10), ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder())
    )

    @Test
    fun sentAudioIsEncodedInOrderIntoTheFileAndTheExtraAudioFile() {
        val extra = File.createTempFile("sound", ".m4a")
        val audio = AudioEncodeData.getSingleBufferSource(Uri.fromFile(extra))
        // Three 2500-byte chunks whose bytes depend on both position and chunk index, so any
        // reordering changes the result.
        val chunks = List(3) { i -> ByteArray(2500) { (it * 7 + i).toByte() } }

        val file = record(audio) { sender -> chunks.forEachIndexed { i, c -> sender.sendAudioData(audio.sources[0].id, holder(c, i)) } }

        // Expected bytes are the chunks joined in send order, with each byte XORed with 0x5A as
        // the fake encoder does.
        val expected = chunks.flatMap { it.asList() }.map { (it.toInt() xor 0x5A).toByte() }.toByteArray()
        assertArrayEquals(expected, file.readBytes())
        assertArrayEquals(expected, extra.readBytes())
        // The extra audio file completes before the main file, and neither has an error.
        assertEquals(listOf<Pair<File, Throwable?>>(extra to null, file to null), completed)
    }

    @Test
    fun secondSourceIsMixedUnderTheFirstAndClipped() {
        // Two buffer sources and an empty Uri; only one completion is expected below.
        val audio = AudioEncodeData(listOf(AudioEncodeSourceParams.BufferAudio(), AudioEncodeSourceParams.BufferAudio()), Uri.EMPTY)
        fun pcm(vararg samples: Short) = ByteBuffer.allocate(2 * samples.size).order(ByteOrder.nativeOrder())
            .apply { samples.forEach { putShort(it) } }.array()

        // The second source is queued first, so it is at hand when the first one sets the pace.
        val file = record(audio) { sender ->
            sender.sendAudioData(audio.sources[1].id, holder(pcm(100, -200, 30000, -30000), 0))
            repeat(3) { i -> sender.sendAudioData(audio.sources[0].id, holder(pcm(1, 2, 10000, -10000), i)) }
        }

        // XORing again with 0x5A undoes the fake encoder and gives back the mixed PCM.
        val mixed = ByteBuffer.wrap(file.readBytes().map { (it.toInt() xor 0x5A).toByte() }.toByteArray()).order(ByteOrder.nativeOrder())
        val samples = List(mixed.remaining() / 2) { mixed.short }
        // First frame: 1+100=101, 2-200=-198, 10000+30000=40000 clipped to 32767, and
        // -10000-30000=-40000 clipped to -32768. The second source has nothing more, so the next
        // two chunks pass unchanged.
        assertEquals(listOf<Short>(101, -198, 32767, -32768, 1, 2, 10000, -10000, 1, 2, 10000, -10000), samples)
        assertNull(completed.single().second)
    }
}
