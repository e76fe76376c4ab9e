package com.fenriro.sdk.veui.ui

import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoTypeface

/**
 * Gives the fonts that text on video can be written in.
 */
interface TextOnVideoTypefaceProvider {
    val textOnVideoTypefaceResources: List<TextOnVideoTypeface>
}
