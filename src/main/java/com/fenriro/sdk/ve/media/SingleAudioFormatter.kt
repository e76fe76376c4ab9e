package com.fenriro.sdk.ve.media

import com.fenriro.sdk.core.media.AudioSamplesHolder
import com.fenriro.sdk.ve.processing.FFmpeg
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Runs one ffmpeg filter graph over a buffer of 16-bit stereo 44.1 kHz samples, placed at the
 * buffer's time so that time-based filters (fades) see the track position.
 */
internal class SingleAudioFormatter(private val filterGraph: String) {

    fun format(ffmpeg: FFmpeg, samples: AudioSamplesHolder): AudioSamplesHolder {
        if (samples is FormatterEofHolder) return samples
        val offsetSec = samples.timestampSec.numerator.toDouble() / samples.timestampSec.denominator
        val process = ffmpeg.execute(
            arrayOf(
                "-v", "error", "-f", "s16le", "-ar", "$SAMPLE_RATE", "-ac", "$CHANNELS",
                "-itsoffset", "$offsetSec", "-i", "pipe:0",
                "-af", filterGraph, "-f", "s16le", "-ar", "$SAMPLE_RATE", "-ac", "$CHANNELS", "pipe:1"
            )
        )
        val input = samples.buffer.duplicate()
        val bytes = ByteArray(input.remaining()).also { input.get(it) }
        // Written from another thread, so a large buffer can't block against unread output.
        val writer = Thread {
            try {
                process.outputStream.use { it.write(bytes) }
            } catch (e: IOException) {
                // ffmpeg stopped reading; its exit status reports the failure.
            }
        }.apply { start() }
        val output = process.inputStream.use { it.readBytes() }
        writer.join()
        // A failed run keeps the samples as they came rather than an empty or cut buffer.
        if (process.waitFor() != 0) return samples
        return samples.createCopy(
            samples.timestampSec,
            ByteBuffer.allocateDirect(output.size).order(ByteOrder.nativeOrder()).put(output).apply { flip() }
        )
    }

    private companion object {
        const val SAMPLE_RATE = 44100
        const val CHANNELS = 2
    }
}
