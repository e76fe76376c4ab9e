package com.fenriro.sdk.ve.effects.watermark

import android.graphics.Bitmap
import com.fenriro.sdk.core.effects.VisualEffectDrawable

interface WatermarkBuilder {
    /**
     * The watermark as a visual effect placed by [alignment], or null when there is none.
     */
    fun buildWatermarkObject(alignment: WatermarkAlignment): VisualEffectDrawable?
}

interface WatermarkProvider {
    val watermarkBitmap: Bitmap?
}

/**
 * Builds a [WatermarkObjectDrawable] from the provider's bitmap.
 */
class BitmapWatermarkBuilder(private val provider: WatermarkProvider) : WatermarkBuilder {
    override fun buildWatermarkObject(alignment: WatermarkAlignment): VisualEffectDrawable? =
        provider.watermarkBitmap?.let { WatermarkObjectDrawable(it, alignment) }
}
