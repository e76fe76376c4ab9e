package com.fenriro.sdk.cameraui.ui

import com.fenriro.sdk.core.domain.ArEffectActionParams
import com.fenriro.sdk.core.domain.BackgroundSeparationActionDataProvider
import com.fenriro.sdk.core.domain.EffectPlayerActionDataProvider
import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource

suspend fun CameraViewModel.applySelectedBackgroundCoroutine(galleryResource: SimpleGalleryResource) {
    val actionDataProvider = arEffectActionProvider.value
    // Does nothing unless the provider supports both effect-player and background-separation
    // actions.
    if (actionDataProvider is EffectPlayerActionDataProvider) {
        if (actionDataProvider is BackgroundSeparationActionDataProvider) {
            val methodToInvokeOnEffectPlayer =
                actionDataProvider.doAction(ArEffectActionParams.BackgroundFile(file = galleryResource))

            // Background gallery resource has been changed, ignore applying
            if (lastBackgroundResource == galleryResource) {
                // doAction always runs, but its result is applied only if lastBackgroundResource
                // still equals galleryResource.
                arEffectHandler.invokeEffectPlayerMethod(methodToInvokeOnEffectPlayer)
            }
        }
    }
}
