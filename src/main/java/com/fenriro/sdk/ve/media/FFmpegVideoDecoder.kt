/*
 * play does all the work on the calling thread. It probes the stream format, reports duration and
 * frame rate to the format listener and gets draw parameters back. It then runs ffmpeg from the
 * recorded seek position and feeds fixed-size NV12 frames to the callback until a stop, the end of
 * the stream or a failure. seekTo only records the start for the next play, while requestStop and
 * clear end a running play from another thread.
 */
package com.fenriro.sdk.ve.media

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import com.fenriro.sdk.ve.processing.FFmpeg
import java.io.DataInputStream
import java.io.EOFException
import java.nio.ByteBuffer

/**
 * Buffer-output video decoder over the ffmpeg binary: it decodes the source from the seek position
 * into semi-planar YUV frames at the stream's size and hands each to the callback.
 */
class FFmpegVideoDecoder(
    private val context: Context,
    private val sourceUri: Uri,
    private val callback: DecoderOutputBuffer.FrameListener,
    private val formatListener: VideoDecoder.FormatListener
) : VideoDecoder {

    /**
     * Checked once per frame, so a stop takes effect only after the current read returns.
     */
    @Volatile
    private var stopRequested = false

    @Volatile
    private var seekPositionUs = 0L

    /**
     * Held so that clear can destroy a running ffmpeg process.
     */
    private var process: Process? = null

    override fun requestStop() {
        stopRequested = true
    }

    override fun clear() {
        process?.destroy()
        process = null
    }

    override fun seekTo(seekPositionUs: Long) {
        this.seekPositionUs = seekPositionUs
    }

    /**
     * Each frame is a new direct buffer passed with index -1, so there is nothing to give back.
     */
    override fun releaseBuffer(bufferId: Int) = Unit

    override fun play(): MediaDecoder.PlayResult {
        stopRequested = false
        return try {
            val format = FFmpegMediaExtractor.getInstance(context, sourceUri, true)?.trackFormat
                ?: return MediaDecoder.PlayResult.FAILED
            // Falls back to 30 fps when the probe found no frame rate.
            val fps = if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) format.getInteger(MediaFormat.KEY_FRAME_RATE) else 30
            // getLong throws when no duration was probed, and play then returns FAILED.
            formatListener.onMetaReceived(0L..format.getLong(MediaFormat.KEY_DURATION), fps)
            val drawParams = formatListener.requestDrawParams()
            val params = DecodeParams(format, drawParams.drawParams, drawParams.drawSize)
            params.loadMediaFormat(format.apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
            })
            formatListener.onVideoFormatLoaded(params)
            val startUs = seekPositionUs
            formatListener.onSeekPerformed(startUs)
            val source = if (sourceUri.scheme == null || sourceUri.scheme == "file") sourceUri.path.orEmpty() else sourceUri.toString()
            // -noautorotate keeps frames in the stream's stored orientation. -ss in microseconds
            // starts decoding at the seek position. File and scheme-less URIs are passed as paths;
            // any other URI is passed as its string.
            val ffmpeg = FFmpeg(context).execute(
                arrayOf("-v", "error", "-noautorotate", "-ss", "${startUs}us", "-i", source, "-f", "rawvideo", "-pix_fmt", "nv12", "-")
            ).also { process = it }
            val input = DataInputStream(ffmpeg.inputStream)
            // One frame is params.normalDataSize bytes, and a trailing partial frame at end of
            // stream is dropped.
            val frame = ByteArray(params.normalDataSize)
            var index = 0
            while (!stopRequested) {
                try {
                    input.readFully(frame)
                } catch (e: EOFException) {
                    // A clean exit or a requested stop gives FINISHED; otherwise a non-zero exit
                    // gives FAILED.
                    if (ffmpeg.waitFor() != 0 && !stopRequested) return MediaDecoder.PlayResult.FAILED
                    break
                }
                val buffer = ByteBuffer.allocateDirect(frame.size).put(frame).apply { rewind() }
                // Timestamps come from the frame count: at 25 fps from a start of 1_000_000, frame
                // 3 is 1_000_000 + 3 * 1_000_000 / 25 = 1_120_000 us.
                callback.onVideoBufferDecoded(params, -1, buffer, startUs + index++ * 1_000_000L / fps, 0)
            }
            ffmpeg.destroy()
            MediaDecoder.PlayResult.FINISHED
        } catch (e: Exception) {
            Log.w(TAG, "Decoding $sourceUri failed", e)
            MediaDecoder.PlayResult.FAILED
        }
    }

    private companion object {
        const val TAG = "FFmpegVideoDecoder"
    }
}
