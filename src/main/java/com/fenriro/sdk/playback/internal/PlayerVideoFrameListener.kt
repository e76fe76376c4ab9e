package com.fenriro.sdk.playback.internal

import com.fenriro.sdk.ve.media.DecodeParams
import java.nio.ByteBuffer

/**
 * Receives the frames that a [PlayerWrapper] decodes; a null frame clears the last one.
 */
interface PlayerVideoFrameListener {

    fun onBeginVideoFrameReceive()

    fun onVideoFrameReceived(frame: Frame?)

    sealed class Frame {
        abstract val params: DecodeParams

        /**
         * A frame in the external texture [tex].
         */
        class Rgb(val tex: Int, override val params: DecodeParams) : Frame()

        /**
         * A frame as Y, U and V [textures] filled from [data].
         */
        class Yuv(val textures: IntArray, val data: ByteBuffer, override val params: DecodeParams) : Frame()
    }
}
