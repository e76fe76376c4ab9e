package com.fenriro.sdk.veui.domain

import android.content.Context
import android.util.Log
import com.fenriro.sdk.ve.processing.FFmpeg
import java.io.File
import kotlin.math.ceil

/**
 * Makes an audio file that plays a source several times over, for music shorter than the video.
 */
interface RepeatedAudioMaker {
    /**
     * Writes [source] played [repeatsCount] times (rounded up to whole plays) into [destination];
     * null when that fails.
     */
    fun make(source: File, destination: File, repeatsCount: Double): File?
}

/**
 * Writes the repeated audio as 16-bit PCM WAV with ffmpeg.
 */
class WavRepeatedAudioMaker(private val context: Context) : RepeatedAudioMaker {

    override fun make(source: File, destination: File, repeatsCount: Double): File? {
        val loops = (ceil(repeatsCount).toInt() - 1).coerceAtLeast(0)
        return try {
            val process = FFmpeg(context).execute(
                arrayOf(
                    "-y", "-v", "error",
                    "-stream_loop", loops.toString(),
                    "-i", source.absolutePath,
                    "-vn", "-acodec", "pcm_s16le",
                    destination.absolutePath
                )
            )
            process.inputStream.close()
            process.errorStream.bufferedReader().readText()
            if (process.waitFor() == 0 && destination.exists() && destination.length() > 0) {
                destination
            } else {
                destination.delete()
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Cannot repeat audio $source", e)
            destination.delete()
            null
        }
    }

    private companion object {
        const val TAG = "WavRepeatedAudioMaker"
    }
}
