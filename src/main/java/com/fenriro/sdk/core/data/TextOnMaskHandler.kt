package com.fenriro.sdk.core.data

import androidx.annotation.ColorInt

/**
 * Puts the text that the user entered onto the current AR mask.
 */
interface TextOnMaskHandler {
    fun applyText(text: String, @ColorInt color: Int)
}
