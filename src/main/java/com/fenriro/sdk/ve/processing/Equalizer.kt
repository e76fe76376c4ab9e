/*
 * Runs ffmpeg to apply an audio filter graph to the source file and writes 16-bit little-endian
 * PCM to the destination, which -y lets it overwrite. The whole error stream is read before
 * waitFor, so stderr cannot back up while waiting. The method returns true only for exit code
 * zero; otherwise it logs the captured text, and the finally block closes all three streams either
 * way.
 */
package com.fenriro.sdk.ve.processing

import android.util.Log
import java.io.File
import java.io.InputStreamReader
import kotlin.text.Charsets

class Equalizer(private val ffmpeg: FFmpeg) {

    @Throws(FFmpegException::class, InterruptedException::class)
    fun apply(src: File, dest: File, filterGraph: String): Boolean {
        val args = arrayOf("-y", "-i", src.absolutePath, "-af", filterGraph, "-c:a", "pcm_s16le", dest.absolutePath)
        var success: Boolean
        with(ffmpeg.execute(args)) {
            try {
                val errors = InputStreamReader(errorStream, Charsets.UTF_8).use { it.readText() }
                if (waitFor() == 0) {
                    success = true
                } else {
                    success = false
                    Log.e("Equalizer", "ERROR $errors")
                }
            } finally {
                inputStream.close()
                outputStream.close()
                errorStream.close()
            }
        }
        return success
    }
}
