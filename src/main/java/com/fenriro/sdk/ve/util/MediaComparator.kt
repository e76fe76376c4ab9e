/*
 * Compares two media files using ffmpeg's ssim filter. isMediaTheSame has ffmpeg write per-frame
 * scores into a fresh cache file, then averages each line's All score and checks it against a
 * threshold. A nonzero exit returns null, and the file is deleted either way.
 */
package com.fenriro.sdk.ve.util

import android.content.Context
import android.util.Log
import com.fenriro.sdk.ve.processing.FFmpeg
import java.io.File

/**
 * Helps to determine if provided files are the same
 */
class MediaComparator(private val ffmpeg: FFmpeg, private val context: Context) {
    companion object {
        private const val TAG = "MediaComparator"
        /**
         * Minimum average SSIM for a match: an average of 0.92 gives true, and 0.85 gives false.
         */
        private const val MAX_DIFF_COEFFICIENT = 0.89
        private val SSIM_ALL_VALUE_REGEX = "(?<=All:)[0-9]\\.[0-9]+".toRegex()
    }

    fun isMediaTheSame(main: File, ref: File) : Boolean? {
        val result = createTmpResultFile(context)

        val ffmpegProcess = ffmpeg.execute(arrayOf(
            "-hide_banner",
            "-i",
            main.absolutePath,
            "-i",
            ref.absolutePath,
            "-filter_complex",
            "ssim=f=${result.absolutePath}",
            "-f",
            "null",
            "-"
        ))

        // Stderr is read to the end before waitFor, so a full pipe cannot stall ffmpeg.
        val errorLog = ffmpegProcess.errorStream.reader().readText()
        if (ffmpegProcess.waitFor() != 0) {
            Log.e(TAG, "ERROR $errorLog")
            result.delete()
            return null
        }

        val coefficient = getResult(result)
        Log.d(TAG, "Diff for ${main.absolutePath} && ${ref.absolutePath}: $coefficient")
        result.delete()

        return coefficient >= MAX_DIFF_COEFFICIENT
    }

    private fun createTmpResultFile(context: Context): File {
        val result = File(context.cacheDir, "${System.currentTimeMillis()}.txt")

        if (result.exists()) {
            result.delete()
        }

        result.createNewFile()
        return result
    }

    private fun getResult(data: File) = data.useLines {
        it.map { line ->
            getSsimAllValue(line)
        }
            .toList()
            .average()
    }

    /**
     * Lines without an All value count as 0.0 and pull the average down. An empty result file
     * averages to NaN, which compares false.
     */
    private fun getSsimAllValue(frameData: String) = SSIM_ALL_VALUE_REGEX.find(frameData)?.value?.toDoubleOrNull() ?: 0.0
}
