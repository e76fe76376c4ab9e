package com.fenriro.sdk.ve.media

import android.view.Surface
import java.nio.ByteBuffer

/**
 * Where a video decoder puts its frames: on a surface (a GL texture) or in buffers handed to a
 * listener.
 */
sealed class DecoderOutputConfig

class DecoderOutputSurface(
    val surface: Surface,
    val lock: SurfaceOutputLock,
    val timestampRetriever: TimestampRetriever
) : DecoderOutputConfig() {

    /** Holds the decoder until the surface has taken the frame that it released. */
    interface SurfaceOutputLock {
        fun lock()
        fun unlock()
        fun awaitFrameReceive()
        fun onFrameReceived()
    }

    /** The time of the frame last released to the surface, for the surface's frame callback. */
    class TimestampRetriever {
        @Volatile
        private var latestFrameTimestampUs = 0L

        fun setLatestFrameTimestampUs(timestampUs: Long) {
            latestFrameTimestampUs = timestampUs
        }

        fun getLatestFrameTimestampUs(): Long = latestFrameTimestampUs
    }
}

class DecoderOutputBuffer(val callback: FrameListener) : DecoderOutputConfig() {

    interface FrameListener {
        fun onVideoBufferDecoded(params: DecodeParams, dataIndex: Int, data: ByteBuffer, presentationTimeUs: Long, flags: Int)
    }
}
