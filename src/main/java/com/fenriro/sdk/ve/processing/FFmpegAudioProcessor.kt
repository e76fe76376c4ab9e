package com.fenriro.sdk.ve.processing

import android.util.Log
import java.io.File

class FFmpegAudioProcessor(private val ffmpeg: FFmpeg) {

    /**
     * Passed as ffmpeg's -ab value with a "k" suffix, e.g. 64 becomes "64k".
     */
    data class Params(val bitrateKbs: Int = 64)

    /**
     * @param start - same as '-ss' parameter in ffmpeg
     * @param duration - same as '-t' parameter in ffmpeg
     */
    data class Range(val start: String, val duration: String)

    /**
     * Extracts audio fragment from specified video file and writes audio stream to [audioDest] file.
     * Note: audio compression used
     *
     * @param audioDest - destination file
     * @param videoFilePath - source video file
     * @param range - time range for audio fragment in format below:
     * Duration in the format hh:mm:ss[.xxx] or in seconds.
     * @param params - audio fragment export params
     * @return true - in case of success.
     */
    fun extract(audioDest: File, videoFilePath: String, range: Range, params: Params): Boolean {
        /**
         * -ss and -t come after -i, so they act as output options and trim the decoded input
         * rather than seeking into it.
         */
        val cmd = arrayOf(
            "-i",
            videoFilePath,
            "-ss",
            range.start,
            "-t",
            range.duration,
            "-map",
            "0:a",
            "-ab", "${params.bitrateKbs}k",
            // copy indicates that audio stream should not be re-compressed during processing
            "-c",
            "copy",
            audioDest.absolutePath
        )

        var result = false
        try {
            result = ffmpeg.execute(cmd).succeeded()
        } catch (e: FFmpegException) {
            Log.w(TAG, "Cannot extract audio file", e)
        }

        return result
    }

    /**
     * Merges audio from source files and writes result in [destFile].
     */
    fun combine(destFile: File, audioSourcePaths: List<String>, params: Params): Boolean {
        val cmd = ArrayList<String>()

        val sourceCount = audioSourcePaths.size
        // Each path becomes its own input, numbered from 0 in list order; the filter labels below
        // depend on that numbering.
        audioSourcePaths.forEach { cmd += arrayOf("-i", it) }

        // With three sources the filter is "[0:a][1:a][2:a]concat=n=3:v=0:a=1", which joins audio
        // streams only, in list order.
        val filterLabels = (0 until sourceCount).map { index -> "[$index:a]" }.joinToString(separator = "")
        cmd += "-filter_complex"
        cmd += "${filterLabels}concat=n=$sourceCount:v=0:a=1"
        cmd += "-ab"
        cmd += "${params.bitrateKbs}k"
        cmd += destFile.absolutePath

        var result = false
        try {
            result = ffmpeg.execute(cmd.toTypedArray()).succeeded()
        } catch (e: FFmpegException) {
            Log.w(TAG, "Cannot combine audio files", e)
        }
        return result
    }

    /**
     * Generates silence audio file to the [audioDest] file.
     */
    fun createSilentAudio(audioDest: File, range: Range, params: Params): Boolean {
        val cmd = arrayOf(
            "-f", "lavfi",
            // 48kHz sample rate
            "-i", "anullsrc=sample_rate=48000",
            "-t", range.duration,
            "-ab", "${params.bitrateKbs}k",
            audioDest.absolutePath
        )

        var result = false
        try {
            result = ffmpeg.execute(cmd).succeeded()
        } catch (e: FFmpegException) {
            Log.w(TAG, "Cannot create silence audio file", e)
        }

        return result
    }

    /**
     * Waits for ffmpeg to exit. Its log is drained so it can't block on a full pipe, and stdin is
     * closed so an overwrite prompt ends the run instead of waiting.
     */
    private fun Process.succeeded(): Boolean {
        outputStream.close()
        errorStream.bufferedReader().readText()
        return waitFor() == 0
    }

    companion object {
        private const val TAG = "ExtractAudioProcessor"
    }
}
