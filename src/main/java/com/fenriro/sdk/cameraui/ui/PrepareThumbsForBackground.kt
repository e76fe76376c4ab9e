package com.fenriro.sdk.cameraui.ui

/**
 * Leaves preparing background thumb resources to checkableThumbsHolder.
 */
private suspend fun CameraViewModel.prepareThumbsForBackground() {
    checkableThumbsHolder.prepareResources()
}
