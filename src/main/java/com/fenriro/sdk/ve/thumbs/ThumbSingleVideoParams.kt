package com.fenriro.sdk.ve.thumbs

/**
 * One clip as a worker collects it: its computed thumbs meta and the clip that was requested.
 */
internal data class ThumbSingleVideoParams(
    val meta: ThumbCollectorThread.ResultVideoThumbsMeta.SingleVideoRangeThumbsMeta,
    val videoParams: ThumbRequestParams.ThumbVideoRequestParams
)
