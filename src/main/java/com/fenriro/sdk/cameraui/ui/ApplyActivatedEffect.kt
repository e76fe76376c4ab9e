package com.fenriro.sdk.cameraui.ui

private suspend fun CameraViewModel.applyActivatedEffect() {
    // Nothing is sent to the effect player when no provider is set or it returns no commands.
    arEffectActionProvider.value?.doOnActivate()?.let { commands ->
        if (commands.isNotEmpty()) {
            arEffectHandler.invokeEffectPlayerMethod(commands)
        }
    }

    // Only the first checked thumb's data is applied as background.
    galleryThumbs.value
        ?.firstOrNull { checkable -> checkable.checked }
        ?.let { checkable -> applySelectedBackground(checkable.data) }
}
