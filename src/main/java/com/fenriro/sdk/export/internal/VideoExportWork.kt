/*
 * Exports one video range: a VideoDecoderWorker decodes it on the executor while decode, on the
 * calling thread, takes the decoded items from queue. A buffer frame is uploaded into three YUV
 * textures and a texture frame is latched from its SurfaceTexture. Either one, if it falls inside
 * the range, is stored in savedDecodedData before the inherited process is called with its time
 * relative to playFromMs, and drawFrame draws that saved frame. A frame past playToMs, or an
 * encoding error, calls requestStop, which stops the worker and hands every queued frame back to
 * it. queue must be assigned before decode runs, and decoder surface resources are disposed
 * whenever decode exits.
 */
package com.fenriro.sdk.export.internal

import android.content.Context
import android.opengl.GLES30
import android.os.SystemClock
import android.util.Log
import android.util.Size
import com.fenriro.sdk.core.ext.CoreTimeUtils
import com.fenriro.sdk.core.gl.BnBGLUtils
import com.fenriro.sdk.core.gl.GlViewport
import com.fenriro.sdk.export.data.ExportParams
import com.fenriro.sdk.export.internal.exceptions.ExportDecodingException
import com.fenriro.sdk.export.internal.exceptions.ExportEncodingException
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.media.DecodeParams
import com.fenriro.sdk.ve.media.MediaGLUtils
import com.fenriro.sdk.ve.media.VideoDecoderFactory
import com.fenriro.sdk.ve.processing.DecodedData
import com.fenriro.sdk.ve.processing.VideoDecoderWorker
import com.fenriro.sdk.ve.render.GLEffectsDrawer
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executor

/**
 * Decodes the video range and draws every decoded frame with effects for export.
 *
 * @param context - application context.
 * @param videoDecoderFactory - video decoder factory.
 * @param params - export params.
 * @param effects - effects drawer.
 * @param encoding - encoding bundle.
 * @param timesData - video times data.
 * @param speedData - video speed data.
 */
internal class VideoExportWork(
    context: Context,
    videoDecoderFactory: VideoDecoderFactory,
    params: ExportParams,
    index: Int,
    timeOffsetNs: Long,
    effects: GLEffectsDrawer,
    encoding: EncodingBundle,
    timesData: LongArray,
    speedData: FloatArray,
    private val videoRange: VideoRecordRange,
    useFallbackDecoder: Boolean,
    private val executor: Executor,
) : BaseExportWork(
    params,
    index,
    timeOffsetNs,
    effects,
    encoding,
    timesData,
    speedData
) {

    @Volatile
    private var isFailed = false

    /**
     * Not set in this class; it must be assigned before decode or requestStop reads it, or the
     * lateinit access throws.
     */
    lateinit var queue: BlockingQueue<DecodedData>

    /**
     * Holds the frame that drawFrame draws; it is set just before process, so it is uninitialized
     * until the first in-range frame.
     */
    private lateinit var savedDecodedData: DecodedData

    /**
     * Stays all zero until the first buffer frame arrives; handleFrameData relies on that to know
     * the textures still have to be created.
     */
    private val textures = IntArray(TEXTURES_COUNT)

    private val decoderThreadCallback = DecoderThreadCallback(useFallbackDecoder, this)

    /**
     * The inherited viewport size is passed as the draw size for decoded frames.
     */
    private val decoderWorker = VideoDecoderWorker(
        context = context,
        videoDecoderFactory = videoDecoderFactory,
        surfaceLockFactory = DecoderWorkerFunction(),
        drawSize = Size(mViewport.width, mViewport.height),
        videoRange = videoRange,
        callback = decoderThreadCallback,
        drawThreadHandler = null,
    )

    /**
     * Draws only the frame last saved by handleFrameData or handleSurfaceTexture: Buffer frames go
     * through the three YUV textures, and Texture frames through their own texture name.
     */
    override fun drawFrame(drawer: GLEffectsDrawer, globalTimeSec: Float, timeBundle: TimeBundle, viewport: GlViewport) {
        when (val data = savedDecodedData) {
            is DecodedData.Buffer -> {
                drawer.drawOnBuffers(
                    globalTimeSec,
                    data.params,
                    textures,
                    data.data,
                    timeBundle,
                    viewport,
                    0,
                    false
                )
            }
            is DecodedData.Texture -> {
                drawer.drawExternalTexture(
                    globalTimeSec,
                    data.texName,
                    timeBundle,
                    viewport,
                    data.params,
                    0,
                    false
                )
            }
            else -> Log.w("ExportTask", "Unhandled state - $data")
        }
    }

    /**
     * Does not throw here; it marks the failure and stops decoding, and decode turns the flag into
     * ExportEncodingException when Finish arrives.
     */
    override fun onEncodingErrorOccurred(exception: Throwable) {
        Log.w("ExportTask", "Failed to encode video frame", exception)
        isFailed = true
        requestStop()
    }

    override fun stop() {
        Log.d("ExportTask", "VideoExportWork stop()")
        requestStop()
    }

    /**
     * Blocks on queue.take until the worker sends Finish or Error; any other item is only logged
     * and the loop continues.
     */
    override fun decode(listener: OnProcessedPositionListener) {
        // The worker decodes on the executor while this loop consumes, so the queue is the
        // hand-off between the two threads.
        executor.execute { decoderWorker.decode() }

        val start = SystemClock.elapsedRealtimeNanos()
        try {
            while (true) {
                when (val decodedData = queue.take()) {
                    is DecodedData.Buffer -> {
                        handleFrameData(decodedData, listener)
                    }

                    is DecodedData.Texture -> {
                        handleSurfaceTexture(decodedData, listener)
                    }

                    is DecodedData.Finish -> {
                        // Textures are deleted before the failure flag is checked, so they are
                        // freed on both outcomes.
                        clearData()

                        if (isFailed) {
                            throw ExportEncodingException()
                        }

                        val end = SystemClock.elapsedRealtimeNanos()
                        printDoneMessage(start, end)
                        break
                    }

                    // Re-throw the decoding exception to be handled by the caller.
                    is DecodedData.Error -> {
                        clearData()
                        throw ExportDecodingException(decodedData.exception)
                    }

                    else -> {
                        Log.w("ExportTask", "decode - $decodedData")
                    }
                }
            }
        } finally {
            // Runs on every exit, including a thrown exception; if dispose returns surface
            // resources, the surface, the SurfaceTexture and its GL texture are released.
            decoderWorker.dispose()?.let {
                it.surface.release()
                it.surfaceTexture.release()
                BnBGLUtils.deleteTextures(it.texture)
            }
        }
    }

    private fun handleSurfaceTexture(decodedData: DecodedData.Texture, listener: OnProcessedPositionListener) {
        // updateTexImage latches this frame into the texture, and the frame's lock is released
        // only after that.
        decodedData.surface.updateTexImage()
        decodedData.lock.unlock()

        // SurfaceTexture.timestamp is in nanoseconds, so it compares directly with the converted
        // range bounds.
        val presentationTimeNs = decodedData.surface.timestamp
        // The check is strictly greater, so a frame exactly at playToMs is still drawn.
        if (presentationTimeNs > CoreTimeUtils.milli2nano(videoRange.playToMs)) {
            Log.d("ExportTask", "Request stop from handleSurfaceTexture")
            requestStop()
            return
        }

        // Earlier frames are latched but not drawn. Example: playFromMs 1000 and a frame at 1 500
        // 000 000 ns give relative 500 000 000 ns, and the listener gets the absolute 1500 ms.
        if (presentationTimeNs >= CoreTimeUtils.milli2nano(videoRange.playFromMs)) {
            // Calculate relative time related to range.playFrom in nanoseconds.
            val relative = presentationTimeNs - CoreTimeUtils.milli2nano(videoRange.playFromMs)

            savedDecodedData = decodedData
            val realTime = CoreTimeUtils.nano2milli(presentationTimeNs)
            listener.onProcess(realTime.toInt())
            process(relative)
        }
    }

    private fun handleFrameData(decodedData: DecodedData.Buffer, listener: OnProcessedPositionListener) {
        // The first buffer frame creates the textures from its DecodeParams; later frames only
        // update their contents.
        if (textures.all { it == 0 }) {
            initializeTexturesData(decodedData.params)
        }

        // Data is uploaded before the range check, so frames outside the range are uploaded too.
        MediaGLUtils.updateTexturesData(
            decodedData.params,
            textures,
            decodedData.data,
        )

        // Buffer timestamps are in microseconds; converting them to nanoseconds puts both frame
        // kinds on the same scale as the range bounds.
        val presentationTimeNs = CoreTimeUtils.micro2nano(decodedData.presentationTimeUs)
        if (presentationTimeNs > CoreTimeUtils.milli2nano(videoRange.playToMs)) {
            Log.d("ExportTask", "Request stop from handleFrameData")
            // The buffer is released here because the early return skips the release at the end.
            decoderWorker.releaseBuffer(decodedData.dataIndex)
            requestStop()
            return
        }

        // Same range rule as for texture frames: relative time is measured from playFromMs, and
        // the listener gets the absolute position in milliseconds.
        if (presentationTimeNs >= CoreTimeUtils.milli2nano(videoRange.playFromMs)) {
            // Calculate relative time related to range.playFrom in nanoseconds.
            val relative = presentationTimeNs - CoreTimeUtils.milli2nano(videoRange.playFromMs)

            savedDecodedData = decodedData
            val realTime = CoreTimeUtils.nano2milli(presentationTimeNs)
            listener.onProcess(realTime.toInt())
            process(relative)
        }

        // Release the buffer back to the decoder
        decoderWorker.releaseBuffer(decodedData.dataIndex)
    }

    /**
     * Stops the worker, then gives each pending frame back to the decoder without drawing it, by
     * unlocking textures and releasing buffers; any other item, such as Finish or Error, is put
     * back so decode's loop still receives it.
     */
    private fun requestStop() {
        Log.d("ExportTask", "requestStop")
        decoderWorker.requestStop()
        val data = mutableListOf<DecodedData>()
        queue.drainTo(data)
        data.forEach {
            when (it) {
                is DecodedData.Texture -> {
                    it.lock.unlock()
                }
                is DecodedData.Buffer -> {
                    decoderWorker.releaseBuffer(it.dataIndex)
                }
                else -> {
                    queue.put(it)
                }
            }
        }
    }

    /**
     * makeYUVTextures fills the three names, then the texture storage is created from the decode
     * params.
     */
    private fun initializeTexturesData(params: DecodeParams) {
        BnBGLUtils.makeYUVTextures(textures)
        MediaGLUtils.createTextureStorage(params, textures)
    }

    /**
     * Deletes all three names; in a run with only texture frames they are still zero, and
     * glDeleteTextures ignores zero names.
     */
    private fun clearData() {
        GLES30.glDeleteTextures(textures.size, textures, 0)
        BnBGLUtils.checkGlErrorNoException("Clear YUV Textures")
    }

    private fun printDoneMessage(startNs: Long, endNs: Long) {
        // Avoids dividing by zero when no frame was processed. Example: 2 000 000 000 ns over 100
        // frames gives 20 000 000 ns per frame, formatted as milliseconds.
        val speed = if (mFrameNumber > 0) {
            CoreTimeUtils.formatNsToMs((endNs - startNs) / mFrameNumber)
        } else {
            0
        }

        Log.d(
            "ExportTask",
            "Video processing stats: num frames = $mFrameNumber, AVG speed = $speed ms. Time = ${CoreTimeUtils.formatNsToMs(endNs - startNs)}"
        )
    }

    companion object {
        // three textures for YUV data
        private const val TEXTURES_COUNT = 3
    }
}
