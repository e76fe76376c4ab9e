/*
 * A stateless no-op function object that ignores its Boolean argument, for use as a (Boolean) ->
 * Unit callback.
 */
package com.fenriro.sdk.cameraui.ui.widget

internal object CameraOverlayViewShowEffectsAnimateFlagDefault : (Boolean) -> Unit {
    override fun invoke(args: Boolean) {
    }
}
