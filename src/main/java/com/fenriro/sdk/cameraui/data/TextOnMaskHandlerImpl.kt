package com.fenriro.sdk.cameraui.data

import androidx.annotation.ColorInt
import com.fenriro.sdk.core.data.TextOnMaskHandler

/**
 * Puts the entered text onto the mask that the camera's AR effect handler has applied; with masks
 * turned off in the camera config there is no mask to write on.
 */
internal class TextOnMaskHandlerImpl(
    private val cameraConfig: CameraConfig,
    private val cameraAREffectHandler: CameraAREffectHandler,
) : TextOnMaskHandler {

    override fun applyText(text: String, @ColorInt color: Int) {
        if (cameraConfig.supportsMasks) {
            cameraAREffectHandler.applyTextToEffect(text, color)
        }
    }
}
