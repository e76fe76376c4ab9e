package com.fenriro.sdk.cameraui.ui.widget

import com.fenriro.sdk.cameraui.domain.CheckableSimpleGalleryResource

/**
 * Forwards the tapped thumbnail's data; nothing happens while actionCallback is null.
 */
internal class CameraOverlayViewBgEffectsAdapter1(
    private val view: CameraOverlayView
) : (CheckableSimpleGalleryResource) -> Unit {

    override fun invoke(resource: CheckableSimpleGalleryResource) {
        view.actionCallback?.onGalleryThumbSelected(resource.data)
    }
}
