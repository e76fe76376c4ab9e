package com.fenriro.sdk.core.effects

import android.util.Size

/**
 * An effect drawable that also supplies a renderer, cache key and render parameters.
 */
interface VisualEffectDrawable : EffectDrawable {
    val cacheKey: String
    fun createEffectRenderer(effectSize: Size): EffectRenderer
    val renderParamsProvider: RenderParamsProvider
}

/**
 * A visual effect that is an AR mask, loaded by the effect player from its folder.
 */
interface VisualMaskEffectDrawable : VisualEffectDrawable {
    val effectUri: android.net.Uri
}
