package com.fenriro.sdk.veui.ui.editor

/**
 * Observes thumbnails data and updates overlay view
 */
internal suspend fun observeThumbnails(viewModel: EditorViewModel, fragment: EditorFragment) {
    // Suspends until the flow completes or the calling coroutine is cancelled.
    viewModel.thumbnailsBitmapData.collect(ThumbnailsCollector(fragment))
}
