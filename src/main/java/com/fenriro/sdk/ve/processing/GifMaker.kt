package com.fenriro.sdk.ve.processing

import android.os.SystemClock
import android.util.Log
import java.io.File
import kotlin.io.readText
import kotlin.ranges.LongRange

class GifMaker(private val ffmpeg: FFmpeg) {

    /**
     * @param destFile - file where generated gif will be stored
     * @param sourceVideoRangeMs - trimming range
     * @param fps - gif FPS value
     * @param width - gif width in pixels
     * @param useDithering - whether to use dithering or not
     * @param reverse if true then pair with reversed fragment will be added
     * to the end of the output gif file
     */
    data class Params(
        val destFile: File,
        val sourceVideoRangeMs: LongRange = 0L..1000L,
        val fps: Int = 15,
        val width: Int = 240,
        val useDithering: Boolean = true,
        val reverse: Boolean = true
    )

    /**
     * Creates gif fragment from specified video file and writes result into [Params.destFile].
     *
     * @param params - export params
     * @return true -in case of success.
     */
    @Throws(FFmpegException::class)
    fun make(
        srcVideoPath: String,
        params: Params,
        overwrite: Boolean = false
    ): Boolean {

        Log.d(TAG, "Make gif with params: $params")

        var result = false

        /**
         * listOfNotNull drops the null from takeIf, so "-y" is present only when overwrite is
         * true.
         */
        val cmd = listOfNotNull(
            "-ss",
            "${params.sourceVideoRangeMs.first}ms",
            "-t",
            "${params.sourceVideoRangeMs.last - params.sourceVideoRangeMs.first}ms",
            "-i",
            srcVideoPath,
            "-filter_complex",
            StringBuilder()
                .append("scale=").append(params.width).append(":-1:").append("flags=").append(SCALE_ALGORITHM).append(",")
                .apply {
                    if (params.reverse) {
                        append(REVERSE_FILTER).append(",")
                    }
                }
                .append("fps=").append(params.fps)
                .apply {
                    if (params.useDithering) {
                        append(",").append(DITHERING_FILTER)
                    }
                }.toString(),
            "-y".takeIf { overwrite },
            params.destFile.absolutePath
        ).toTypedArray()

        val startTimeMs = SystemClock.elapsedRealtime()
        /**
         * Here a start failure propagates as FFmpegException instead of returning false.
         */
        val process = ffmpeg.execute(cmd)
        // Drains stderr before waitFor so ffmpeg cannot block on a full pipe.
        val errorLog = process.errorStream.bufferedReader().readText()
        /**
         * Blocks the calling thread until ffmpeg exits.
         */
        val errorCode = process.waitFor()

        if (errorCode == 0) {
            result = true
        } else {
            Log.e(TAG, "ERROR $errorLog")

            params.destFile.delete()
        }

        val exportTimeMs = SystemClock.elapsedRealtime() - startTimeMs
        Log.d(TAG, "Gif exported in $exportTimeMs ms")

        return result
    }

    companion object {
        private const val TAG = "GifMaker"

        private const val SCALE_ALGORITHM = "lanczos"

        /**
         * split feeds the same frames to palettegen, which builds one palette, and to paletteuse,
         * which applies it.
         */
        private const val DITHERING_FILTER =
            "split[psrc0][psrc1];[psrc0]palettegen[palette];[psrc1][palette]paletteuse"

        /**
         * Appends a reversed, trimmed copy with timestamps reset to zero after the original
         * frames.
         */
        private const val REVERSE_FILTER =
            "split[rsrc][rtmp];[rtmp]trim=start_frame=1:end_frame=29,setpts=PTS-STARTPTS,reverse[reversed];[rsrc][reversed]concat"
    }
}
