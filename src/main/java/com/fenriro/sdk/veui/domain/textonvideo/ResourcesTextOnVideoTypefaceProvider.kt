/*
 * Supplies text-on-video typefaces from a font array resource through TypefaceExtractor; the list
 * is built once, at construction, and the context is not kept afterwards.
 */
package com.fenriro.sdk.veui.domain.textonvideo

import android.content.Context
import androidx.annotation.ArrayRes
import com.fenriro.sdk.veui.data.TypefaceExtractor
import com.fenriro.sdk.veui.ui.TextOnVideoTypefaceProvider

internal class ResourcesTextOnVideoTypefaceProvider(
    @ArrayRes fontsArrayResId: Int,
    context: Context
) : TextOnVideoTypefaceProvider {
    override val textOnVideoTypefaceResources: List<TextOnVideoTypeface> =
        TypefaceExtractor.extract(context, fontsArrayResId)
}
