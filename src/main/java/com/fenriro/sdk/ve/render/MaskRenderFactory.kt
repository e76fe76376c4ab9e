package com.fenriro.sdk.ve.render

import com.fenriro.sdk.core.AREffectPlayerProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.params.ConsistencyMode

/**
 * Mask renderers over the AR effect player, drawn at the resolution of the frame's shorter side.
 */
class MaskRenderFactory(
    private val arEffectPlayerProvider: AREffectPlayerProvider,
    private val mediaSizeResolver: MediaSizeResolver
) : IMaskRendererFactory {

    override fun createMaskRenderer(width: Int, height: Int, mode: ConsistencyMode): IMaskRenderer =
        MaskOnVideoRenderer(arEffectPlayerProvider.provideCameraEffectPlayer(), mediaSizeResolver, minOf(width, height), mode)

    override fun supportsMaskRendering(): Boolean = arEffectPlayerProvider.canApplyEffects()
}
