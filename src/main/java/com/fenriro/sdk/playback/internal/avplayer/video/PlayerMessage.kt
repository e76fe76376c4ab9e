/*
 * Messages the video player handler queues, each carrying a decoder worker and decoded data; the
 * worker keys the handler's pending and not-processed lists.
 */
package com.fenriro.sdk.playback.internal.avplayer.video

import com.fenriro.sdk.ve.processing.DecodedData
import com.fenriro.sdk.ve.processing.VideoDecoderWorker

internal sealed class PlayerMessage {

    abstract val worker: VideoDecoderWorker
    abstract val data: DecodedData

    /**
     * As data classes, messages with equal fields compare equal, so the handler's list removal
     * drops the first equal entry.
     */
    data class SendDecodedData(
        override val worker: VideoDecoderWorker,
        override val data: DecodedData,
    ) : PlayerMessage()

    data class SendDrawFrame(
        override val worker: VideoDecoderWorker,
        override val data: DecodedData,
        val initialPresentationTimeUs: Long,
    ) : PlayerMessage()
}
