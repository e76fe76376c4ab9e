/*
 * decode turns the URI into a path or URI string for ffmpeg and runs it with the mode's rate and
 * channel count. It reads all of standard output into one direct buffer wrapped in Data. A failed
 * run is told apart by asking MediaExtractor whether the file has any audio track: no audio track
 * gives null, otherwise decode throws IOException.
 */
package com.fenriro.sdk.ve.media

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import com.fenriro.sdk.core.domain.Rational
import com.fenriro.sdk.core.ext.getFilePath
import com.fenriro.sdk.core.media.RecordingParams
import com.fenriro.sdk.ve.processing.FFmpeg
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decodes the first audio stream of a media file to 16-bit PCM through the ffmpeg binary.
 */
object AudioDecodeWork {

    /** NORMALIZED: the recording format of [RecordingParams]; REDUCED: mono at a low rate, for sound waves. */
    enum class Mode(val sampleRate: () -> Int, val channels: () -> Int) {
        /**
         * These values are read from RecordingParams on each call, not fixed when the enum loads.
         */
        NORMALIZED({ RecordingParams.getAudioSampleRate() }, { RecordingParams.getChannelCount() }),
        REDUCED({ 8000 }, { 1 })
    }

    class Data(val sampleRate: Int, val channels: Int, val byteBuffer: ByteBuffer) {
        /**
         * Builds a new array on each read. The remaining bytes are viewed through a duplicate, so
         * the buffer's position is untouched. Example: 16000 bytes give 8000 shorts, with channels
         * interleaved.
         */
        val shortsArray: ShortArray
            get() = ShortArray(byteBuffer.remaining() / 2).also { byteBuffer.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer().get(it) }
    }

    /**
     * The samples from [start] to [end] seconds (the whole stream when not given), or null when
     * the file gives none.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun decode(context: Context, uri: Uri, mode: Mode = Mode.NORMALIZED, start: Rational? = null, end: Rational? = null): Data? {
        val source = if (uri.scheme == null || uri.scheme == "file") uri.path.orEmpty() else uri.getFilePath(context) ?: uri.toString()
        // Placed after -i, these options trim the output; a start of 3/2 gives -ss 1.5.
        val range = listOfNotNull(start?.let { listOf("-ss", "${it.seconds()}") }, end?.let { listOf("-to", "${it.seconds()}") }).flatten()
        val sampleRate = mode.sampleRate()
        val channels = mode.channels()
        val process = FFmpeg(context).execute(
            (listOf("-v", "error", "-i", source, "-vn") + range +
                listOf("-f", "s16le", "-ar", "$sampleRate", "-ac", "$channels", "pipe:1")).toTypedArray()
        )
        val bytes = process.inputStream.use { it.readBytes() }
        // Output is read to the end before waitFor, so the exit code is checked only after ffmpeg
        // has closed its output.
        if (process.waitFor() != 0) {
            if (hasNoAudio(context, uri)) return null
            throw IOException("Cant decode audio of $uri")
        }
        // An exit code of 0 with no bytes also gives null.
        if (bytes.isEmpty()) return null
        // flip leaves position 0 and limit at the byte count, ready for reading.
        return Data(sampleRate, channels, ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).put(bytes).apply { flip() })
    }

    /**
     * Example: 1001/1000 gives 1.001.
     */
    private fun Rational.seconds() = numerator.toDouble() / denominator

    /**
     * An IOException while opening counts as having audio, so decode throws instead of returning
     * null.
     */
    private fun hasNoAudio(context: Context, uri: Uri): Boolean {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(context, uri, null)
            (0 until extractor.trackCount).none { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
        } catch (e: IOException) {
            false
        } finally {
            extractor.release()
        }
    }
}
