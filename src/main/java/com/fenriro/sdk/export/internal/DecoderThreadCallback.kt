package com.fenriro.sdk.export.internal

import com.fenriro.sdk.ve.processing.DecodedData
import com.fenriro.sdk.ve.processing.VideoDecoderWorker
import java.util.concurrent.LinkedBlockingQueue

/**
 * Hands what the decoder of a [VideoExportWork] gives to the work's queue, which it makes.
 */
internal class DecoderThreadCallback(
    private val useFallback: Boolean,
    private val work: VideoExportWork
) : VideoDecoderWorker.Callback {

    init {
        work.queue = LinkedBlockingQueue()
    }

    /**
     * The fallback decoder gives buffers instead of a texture.
     */
    override fun useTextureOutput(): Boolean = !useFallback

    override fun onDataAvailable(worker: VideoDecoderWorker, data: DecodedData) {
        work.queue.put(data)
    }
}
