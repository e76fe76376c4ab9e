package com.fenriro.sdk.ve.thumbs

import android.graphics.Bitmap
import android.os.ParcelUuid

internal fun interface ThumbCollectorWorkerCallback {
    fun handleThumbnailResult(uuid: ParcelUuid, index: Int, bitmap: Bitmap?)
}

/**
 * Collects the thumbs of the clips it is given. collect and collectFirstFrames answer whether
 * every asked thumb was made.
 */
internal interface ThumbCollectorWorker {
    fun setParams(config: ThumbRequestParams.ThumbsConfig, params: List<ThumbSingleVideoParams>)
    fun collectFirstFrames(): Boolean
    fun collect(indices: List<IntRange>): Boolean
    fun stop()
    fun destroy()
}
