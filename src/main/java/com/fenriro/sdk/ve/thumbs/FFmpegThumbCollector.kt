/*
 * setParams stores the clips; collect walks each clip together with its index range, decodes each
 * thumb and passes it to the callback, with null when decoding failed. zip pairs clips and ranges
 * by position, so a clip without a range, or a range without a clip, is dropped. decodeParams
 * keeps one probe result per URI, a failed null probe included, until destroy. stop sets a
 * volatile flag that is checked before each thumb, so the frame being decoded finishes first.
 */
package com.fenriro.sdk.ve.thumbs

import android.content.Context
import android.media.MediaCodecInfo
import android.net.Uri
import android.util.Log
import com.fenriro.sdk.ve.data.VideoDrawParams
import com.fenriro.sdk.ve.media.DecodeParams
import com.fenriro.sdk.ve.processing.FFmpeg
import com.fenriro.sdk.ve.processing.FFprobe
import java.io.DataInputStream
import java.nio.ByteBuffer

/**
 * Collects thumbs with the ffmpeg and ffprobe binaries: ffprobe gives a clip's size and rotation,
 * ffmpeg decodes the frame at each thumb's time into semi-planar YUV, which DecodeParams turns
 * into the thumb's bitmap (rotated, scaled to the thumb size).
 */
internal class FFmpegThumbCollector(
    context: Context,
    private val callback: ThumbCollectorWorkerCallback
) : ThumbCollectorWorker {

    private val ffmpeg = FFmpeg(context)
    private val ffprobe = FFprobe(context)

    private val decodeParams = HashMap<Uri, DecodeParams?>()

    @Volatile
    private var params: List<ThumbSingleVideoParams> = emptyList()

    @Volatile
    private var stopped = false

    override fun setParams(config: ThumbRequestParams.ThumbsConfig, params: List<ThumbSingleVideoParams>) {
        this.params = params
    }

    /**
     * Asks only for index 0 of each clip, its first thumb.
     */
    override fun collectFirstFrames(): Boolean = collect(params.map { 0..0 })

    override fun collect(indices: List<IntRange>): Boolean {
        stopped = false
        var success = true
        params.zip(indices).forEach { (video, range) ->
            for (index in range) {
                if (stopped) return false
                // An index outside the clip's thumbs is skipped, neither reported nor counted as a
                // failure.
                if (index !in 0 until video.meta.thumbsCount) continue
                val bitmap = try {
                    decodeFrame(video, index)
                } catch (e: Exception) {
                    Log.w(TAG, "Thumb $index of ${video.videoParams.sourceUri} failed", e)
                    null
                }
                // One null thumb makes the whole call return false, though later thumbs are still
                // made.
                success = success && bitmap != null
                callback.handleThumbnailResult(video.meta.uuid, index, bitmap)
            }
        }
        return success
    }

    override fun stop() {
        stopped = true
    }

    override fun destroy() {
        stop()
        decodeParams.clear()
    }

    private fun decodeFrame(video: ThumbSingleVideoParams, index: Int) = video.videoParams.sourceUri.let { uri ->
        val params = decodeParams.getOrPut(uri) { probe(uri) } ?: return@let null
        // Applied on every call, to params that are shared by every clip with the same URI.
        params.applyExternalRotate(video.meta.rotation.angle)
        // A thumb shows the start of its slot: slots are equal, the last one is cut short.
        val meta = video.meta
        // With a 10 s clip, 5 thumbs and a remainder part of 0.5, the slot is 10 000 000 / 4.5 ≈ 2
        // 222 222 µs, so thumb 2 starts about 4.44 s after startOnSourceMicroSec.
        val slotUs = meta.durationMicroSec / (meta.thumbsCount - 1 + meta.lastThumbRemainderPart)
        val timeUs = meta.startOnSourceMicroSec + (index * slotUs).toLong()
        // -ss before -i seeks the input, and -noautorotate keeps the stored orientation, since
        // DecodeParams applies the rotation.
        val process = ffmpeg.execute(
            arrayOf(
                "-v", "error", "-noautorotate", "-ss", "${timeUs}us", "-i", uri.sourcePath(),
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "nv12", "-"
            )
        )
        // Exactly normalDataSize bytes are expected; a shorter output, such as a seek past the
        // end, hits EOF and gives a null thumb.
        val bytes = ByteArray(params.normalDataSize)
        val read = try {
            DataInputStream(process.inputStream).readFully(bytes)
            true
        } catch (e: java.io.EOFException) {
            false
        }
        process.waitFor()
        if (!read) return@let null
        // Rewound so that the bitmap conversion reads from the first byte.
        val buffer = ByteBuffer.allocateDirect(bytes.size).put(bytes)
        buffer.rewind()
        params.createBitmapByParams(buffer)
    }

    private fun probe(uri: Uri): DecodeParams? {
        val process = ffprobe.execute(
            arrayOf(
                "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height:stream_side_data=rotation",
                "-of", "default=noprint_wrappers=1", uri.sourcePath()
            )
        )
        // Lines such as width=1920 become map entries; a line without exactly one '=' is dropped.
        val values = process.inputStream.bufferedReader().readLines()
            .mapNotNull { line -> line.split('=').takeIf { it.size == 2 }?.let { it[0] to it[1] } }
            .toMap()
        process.waitFor()
        val width = values["width"]?.toIntOrNull() ?: return null
        val height = values["height"]?.toIntOrNull() ?: return null
        // The display matrix turns counterclockwise; the decoder's rotation is clockwise.
        val rotation = ((-(values["rotation"]?.toIntOrNull() ?: 0)) % 360 + 360) % 360
        return DecodeParams(
            width, height, rotation,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            VideoDrawParams.DEFAULT, null
        )
    }

    /**
     * A local file goes to the binaries as a plain path; any other scheme is passed as the full
     * URI string.
     */
    private fun Uri.sourcePath() = if (scheme == null || scheme == "file") path.orEmpty() else toString()

    private companion object {
        const val TAG = "FFmpegThumbCollector"
    }
}
