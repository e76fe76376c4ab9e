/*
 * Pairs a font's display name with its loaded Android Typeface.
 */
package com.fenriro.sdk.veui.domain.textonvideo

import android.graphics.Typeface

data class TextOnVideoTypeface(
    val name: String,
    val typeface: Typeface
)
