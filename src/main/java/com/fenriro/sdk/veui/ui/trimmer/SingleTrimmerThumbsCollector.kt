package com.fenriro.sdk.veui.ui.trimmer

/**
 * Suspends until cancelled or completed; every emission replaces the single trimmer's thumbs.
 */
private suspend fun collectSingleTrimmerThumbs(
    model: VideoTrimmerViewModel,
    fragment: VideoTrimmerFragment
) = model.singleTrimmerThumbBitmapData.collect {
    fragment.binding.singleTrimmerView.setThumbs(it)
}
