/*
 * Builds the preview arguments for a long-pressed thumb, including its on-screen rectangle, then
 * starts the preview, vibrates and shows it.
 */
package com.fenriro.sdk.gallery.ui

import android.graphics.Rect
import android.view.View
import com.fenriro.sdk.gallery.data.GalleryResource
import com.fenriro.sdk.gallery.data.VideoGalleryResource
import com.fenriro.sdk.gallery.ui.preview.PreviewArgs

/**
 * A long press on a thumb: opens the preview growing out of the thumb's place on the screen.
 */
internal class ThumbPreviewAction(
    private val fragment: GalleryFragment,
    private val thumbView: View,
    private val resource: GalleryResource
) : (GalleryResource) -> Unit {

    override fun invoke(item: GalleryResource) {
        // The thumb's visible rectangle in screen coordinates is where the preview grows from; a
        // partly hidden thumb gives only its visible part.
        val thumbPos = Rect().also { thumbView.getGlobalVisibleRect(it) }
        // The selection state falls back to false when there is no pager callback, and the media
        // size comes from the view model.
        val args = PreviewArgs(
            requestKey = fragment.previewRequestKey,
            isSelected = fragment.galleryPagerCallback?.isSelected(resource) ?: false,
            uri = resource.sourceUri,
            mediaSize = fragment.galleryViewModel.getMediaSize(resource),
            isVideo = resource is VideoGalleryResource,
            thumbPos = thumbPos
        )
        fragment.galleryViewModel.startPreview()
        fragment.galleryViewModel.vibrate()
        fragment.showPreview(args)
    }
}
