package com.fenriro.sdk.ve.thumbs

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

/**
 * What the thumb collector thread reports.
 */
interface VideoThumbsMessageSender {
    fun sendVideoThumbsMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta)
    fun sendThumbnails(thumbnails: Map<ParcelUuid, List<Bitmap?>>)
    fun sendError(error: Throwable)
    fun dispose()
}

interface VideoThumbsMessageConsumer {
    fun handleVideoThumbsMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta)

    /** One list per clip, in thumb order; a thumb not collected yet is null in it. */
    fun handleThumbnails(data: Map<ParcelUuid, List<Bitmap?>>)
}

/**
 * Hands the collector's reports to the consumer on the main thread.
 */
class VideoThumbsMessageHandler(
    private val consumer: VideoThumbsMessageConsumer
) : Handler(Looper.getMainLooper()), VideoThumbsMessageSender {

    override fun sendVideoThumbsMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta) {
        post { consumer.handleVideoThumbsMeta(meta) }
    }

    override fun sendThumbnails(thumbnails: Map<ParcelUuid, List<Bitmap?>>) {
        // A copy, as the collector goes on filling its lists. Empty places stay, keeping indices.
        val copy = thumbnails.mapValues { it.value.toList() }
        post { consumer.handleThumbnails(copy) }
    }

    override fun sendError(error: Throwable) {
        Log.e(TAG, "Thumbs collection failed", error)
    }

    override fun dispose() {
        removeCallbacksAndMessages(null)
    }

    private companion object {
        const val TAG = "VideoThumbsMessage"
    }
}
