package com.fenriro.sdk.cameraui.ui

import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource

/**
 * Selects rather than toggles, with no video validation before it.
 */
private suspend fun CameraViewModel.selectThumbForBgSeparation(
    galleryResource: SimpleGalleryResource
) {
    checkableThumbsHolder.select(galleryResource)
}
