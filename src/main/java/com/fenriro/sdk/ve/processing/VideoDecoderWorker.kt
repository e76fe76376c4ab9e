/*
 * Drives one VideoDecoder for one source clip and forwards its output to a Callback, either as
 * frames drawn into a GL external texture through a SurfaceTexture or as raw ByteBuffers. The
 * constructor asks callback.useTextureOutput() which output to use, reports the choice through
 * onInitialized, builds the decoder with a format listener that captures DecodeParams, then seeks
 * to the range's start. decode() calls play() and, once it returns, reports Finish or Error after
 * any frames delivered through onDataAvailable. Fields read across threads are volatile. dispose()
 * hands the surface resources back to the caller.
 */
package com.fenriro.sdk.ve.processing

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.util.Log
import android.util.Size
import android.view.Surface
import com.fenriro.sdk.core.ext.CoreTimeUtils
import com.fenriro.sdk.core.gl.BnBGLUtils
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.media.DecodeParams
import com.fenriro.sdk.ve.media.DecoderOutputBuffer
import com.fenriro.sdk.ve.media.DecoderOutputConfig
import com.fenriro.sdk.ve.media.DecoderOutputSurface
import com.fenriro.sdk.ve.media.MediaDecoder
import com.fenriro.sdk.ve.media.VideoDecoder
import com.fenriro.sdk.ve.media.VideoDecoderFactory
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import kotlin.ranges.LongRange

@Suppress("DEPRECATION")
class VideoDecoderWorker(
    context: Context,
    videoDecoderFactory: VideoDecoderFactory,
    private val surfaceLockFactory: () -> DecoderOutputSurface.SurfaceOutputLock,
    drawSize: Size,
    videoRange: VideoRecordRange,
    val callback: Callback,
    drawThreadHandler: Handler?,
) {
    /**
     * Taken from a process-wide counter, so each instance gets a distinct id; equals, hashCode and
     * toString rely on it alone.
     */
    val id: Int = idGenerator.incrementAndGet()

    @Volatile
    var videoRange: VideoRecordRange = videoRange
        private set

    @Volatile
    var videoRangeTimestampsUs: LongRange = LongRange.EMPTY
        private set

    /**
     * Assigned only in onVideoFormatLoaded; the texture listener reads it directly, while
     * updateVideoRange checks isInitialized first.
     */
    private lateinit var decodeParams: DecodeParams
    /**
     * Set only in surface mode, so it stays null in buffer mode and dispose then returns null. It
     * must be declared above videoDecoder: initializers run in order, so a later declaration would
     * reset it to null after selectDecoderSurfaceOutput assigned it.
     */
    private var resourcesToClear: ResourcesToClear? = null

    private val videoDecoder: VideoDecoder = videoDecoderFactory.getVideoDecoder(
        context,
        videoRange.sourceUri,
        getPreferableDecoderOutput(drawThreadHandler).also(callback::onInitialized).also {
            Log.d(TAG, "Select output: $it")
        },
        // Receives the decode params once the source format is known
        object : VideoDecoder.FormatListener {
            override fun onSeekPerformed(ptsUs: Long) = Unit

            // Reads the worker's current range on each request, so changes made through
            // updateVideoRange are picked up.
            override fun requestDrawParams() = VideoDecoder.FormatListener.FormatDrawParams(this@VideoDecoderWorker.videoRange.drawParams, drawSize)

            override fun onMetaReceived(rangeUs: LongRange, frameRate: Int) = Unit

            // Applies the draw size and the current range's rotation and draw params before
            // storing the params for frame delivery.
            override fun onVideoFormatLoaded(params: DecodeParams) {
                params.setDrawSize(drawSize)
                val range = this@VideoDecoderWorker.videoRange
                params.applyExternalRotate(range.rotation.angle)
                params.setDrawParams(range.drawParams)
                decodeParams = params
            }
        }
    )

    @Volatile
    var isStopRequested: Boolean = false
        private set

    @Volatile
    var latestSeekPositionUs: Long = 0
        private set

    init {
        videoDecoder.seekTo(CoreTimeUtils.milli2micro(videoRange.playFromMs))
    }

    fun decode() {
        // Cleared so that a worker stopped earlier can decode again.
        isStopRequested = false
        Log.d(TAG, "Start decoding $id")
        val playResult = videoDecoder.play()
        Log.d(TAG, "Finish decoding $id - $playResult")

        // Any play result other than FINISHED, including one caused by requestStop, is reported as
        // an Error.
        val data = if (playResult == MediaDecoder.PlayResult.FINISHED) {
            DecodedData.Finish
        } else {
            DecodedData.Error(IOException("Cant decode"))
        }
        callback.onDataAvailable(this, data)
    }

    fun updateVideoRange(newRange: VideoRecordRange) {
        videoRange = newRange
        // Before the format is loaded only videoRange changes; onVideoFormatLoaded reads the new
        // range when it runs.
        if (::decodeParams.isInitialized) {
            decodeParams.apply {
                applyExternalRotate(videoRange.rotation.angle)
                setDrawParams(videoRange.drawParams)
            }
        }
    }

    fun seekTo(frameUs: Long) {
        videoDecoder.seekTo(frameUs)
        // Recorded after the seek is issued, so readers see the last requested position.
        latestSeekPositionUs = frameUs
    }

    /**
     * Call for return buffer index to the decoder
     */
    fun releaseBuffer(index: Int) {
        videoDecoder.releaseBuffer(index)
    }

    fun requestStop() {
        Log.d(TAG, "Stop requested $id")
        isStopRequested = true
        videoDecoder.requestStop()
    }

    fun dispose(): ResourcesToClear? {
        Log.d(TAG, "Dispose $id")
        // Taking the field and nulling it makes a second dispose return null without unlocking the
        // lock again.
        val clear = resourcesToClear
        resourcesToClear = null
        // The listener is detached first so no further frames reach the callback while the decoder
        // is cleared; the texture, SurfaceTexture and Surface themselves are left for the caller
        // to release.
        clear?.surfaceTexture?.setOnFrameAvailableListener(null)
        clear?.surfaceLock?.unlock()
        videoDecoder.clear()

        return clear
    }

    private fun getPreferableDecoderOutput(drawThreadHandler: Handler?): DecoderOutputConfig {
        return if (callback.useTextureOutput()) {
            selectDecoderSurfaceOutput(drawThreadHandler)
        } else {
            selectDecoderBufferOutput()
        }
    }

    private fun selectDecoderSurfaceOutput(drawThreadHandler: Handler?): DecoderOutputSurface {
        // The Surface built below becomes the decoder's render target, so decoded frames land in
        // this external texture.
        val texture = BnBGLUtils.createExternalTextureObject()
        val surfaceTexture = SurfaceTexture(texture)
        val surfaceLock = surfaceLockFactory.invoke()
        val timestampRetriever = DecoderOutputSurface.TimestampRetriever()
        // With a handler the listener runs on that handler's thread and latches the frame with
        // updateTexImage there; with null it runs on an arbitrary thread and skips updateTexImage,
        // leaving the receiver to call it through the surface in the data.
        surfaceTexture.setOnFrameAvailableListener({ surface ->
            if (drawThreadHandler != null) {
                surface.updateTexImage()
            }
            // The frame time comes from the retriever shared with the decoder output, not from the
            // SurfaceTexture.
            val frameTimestampUs = timestampRetriever.getLatestFrameTimestampUs()
            val data = DecodedData.Texture(
                texName = texture,
                surface = surface,
                lock = surfaceLock,
                presentationTimeUs = frameTimestampUs,
                params = decodeParams,
            )
            callback.onDataAvailable(this@VideoDecoderWorker, data)
            // Signalled only after the callback has returned, once the frame has been handed on.
            surfaceLock.onFrameReceived()
        }, drawThreadHandler)

        val surface = Surface(surfaceTexture)
        resourcesToClear = ResourcesToClear(
            texture = texture,
            surfaceTexture = surfaceTexture,
            surfaceLock = surfaceLock,
            surface = surface
        )

        return DecoderOutputSurface(
            surface = surface,
            lock = surfaceLock,
            timestampRetriever = timestampRetriever,
        )
    }

    private fun selectDecoderBufferOutput(): DecoderOutputBuffer {
        return DecoderOutputBuffer(
            object : DecoderOutputBuffer.FrameListener {
                override fun onVideoBufferDecoded(
                    params: DecodeParams,
                    dataIndex: Int,
                    data: ByteBuffer,
                    presentationTimeUs: Long,
                    flags: Int,
                ) {
                    // dataIndex identifies the decoder buffer and must later be passed to
                    // releaseBuffer to hand it back.
                    val buffer = DecodedData.Buffer(
                        params,
                        dataIndex,
                        data,
                        presentationTimeUs,
                        flags,
                    )
                    callback.onDataAvailable(this@VideoDecoderWorker, buffer)
                }
            }
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Subclasses never equal this class; within it, two workers match only when their ids
        // match.
        if (javaClass != other?.javaClass) return false

        other as VideoDecoderWorker

        return id == other.id
    }

    override fun hashCode(): Int {
        return id
    }

    override fun toString(): String {
        return "DecoderWorker(id=$id)"
    }

    /**
     * Everything created for surface output, returned by dispose so that the caller, not the
     * worker, frees it.
     */
    data class ResourcesToClear(
        val texture: Int,
        val surfaceTexture: SurfaceTexture,
        val surfaceLock: DecoderOutputSurface.SurfaceOutputLock,
        val surface: Surface,
    )

    /**
     * Implementations decide the output mode once, at construction, and receive every frame plus a
     * final Finish or Error from decode.
     */
    interface Callback {
        fun useTextureOutput(): Boolean

        /**
         * @param selectedOutput can be surface or buffer : [DecoderOutputSurface], [DecoderOutputBuffer]
         */
        fun onInitialized(selectedOutput: DecoderOutputConfig) = Unit

        /**
         * Data could be texture, buffer, finish or error
         */
        fun onDataAvailable(worker: VideoDecoderWorker, data: DecodedData)
    }

    companion object {
        private const val TAG = "VideoDecoderWorker"
        private val idGenerator = AtomicInteger()
    }
}
