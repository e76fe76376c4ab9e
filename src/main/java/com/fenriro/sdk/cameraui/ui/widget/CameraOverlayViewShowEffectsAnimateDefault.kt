/*
 * A stateless no-op function object, usable wherever a () -> Unit callback is required.
 */
package com.fenriro.sdk.cameraui.ui.widget

internal object CameraOverlayViewShowEffectsAnimateDefault : () -> Unit {
    override fun invoke() {
    }
}
