package com.fenriro.sdk.cameraui.ui

import com.fenriro.sdk.cameraui.domain.BgEffectVideoException
import com.fenriro.sdk.core.data.MediaValidationResultType
import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource
import com.fenriro.sdk.core.media.gallery.Video
import com.fenriro.sdk.core.ui.Event

private suspend fun CameraViewModel.toggleThumbForBgSeparation(
    galleryResource: SimpleGalleryResource
) {
    // Only videos are validated. Any result other than VALID_FILE shows a BgEffectVideoException
    // toast and leaves the selection unchanged.
    if (galleryResource is Video
        && videoValidator.getValidationResult(galleryResource.sourceUri) != MediaValidationResultType.VALID_FILE
    ) {
        errorToastData.postValue(Event(BgEffectVideoException()))
    } else {
        checkableThumbsHolder.toggleSelection(galleryResource)
    }
}
