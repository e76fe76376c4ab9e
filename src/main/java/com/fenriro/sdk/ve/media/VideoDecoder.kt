package com.fenriro.sdk.ve.media

import android.util.Size

import com.fenriro.sdk.ve.data.VideoDrawParams

import kotlin.ranges.LongRange

/**
 * Video-specific MediaDecoder. FormatListener receives its seek, format and metadata events. It
 * also supplies the draw parameters and output frame size the decoder asks for.
 */
interface VideoDecoder : MediaDecoder {

    /**
     * Listener to decoder events
     *
     */
    interface FormatListener {

        /**
         * Called when seek performed
         *
         * @param ptsUs video pts in microseconds
         */
        fun onSeekPerformed(ptsUs: Long)

        /**
         * Called when decoder requests draw parameters
         *
         * @return draw parameters and size of final video frame
         */
        fun requestDrawParams(): FormatDrawParams

        /**
         * Called when new video data received
         *
         * @param params data parameters
         */
        fun onVideoFormatLoaded(params: DecodeParams)

        /**
         * Called when new video meta data received
         *
         * @param rangeUs video allowable range to get frame in microseconds
         * @param frameRate fps
         */
        fun onMetaReceived(
            rangeUs: LongRange,
            frameRate: Int,
        )

        /**
         * Draw parameters
         *
         * @property drawParams
         * @property drawSize size of final video frame
         */
        data class FormatDrawParams(
            val drawParams: VideoDrawParams,
            val drawSize: Size
        )
    }
}
