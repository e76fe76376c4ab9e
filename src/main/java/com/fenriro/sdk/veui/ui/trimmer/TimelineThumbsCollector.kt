package com.fenriro.sdk.veui.ui.trimmer

/**
 * Suspends until the flow completes or the coroutine is cancelled; each emission replaces the
 * timeline thumbs.
 */
private suspend fun collectTimelineThumbs(
    model: VideoTrimmerViewModel,
    fragment: VideoTrimmerFragment
) = model.timelineThumbBitmapData.collect {
    fragment.binding.trimmerTimelineView.setThumbs(it)
}
