/*
 * Builds the mask renderer factory from an AR effect player provider and a media size resolver,
 * both taken from the Koin scope.
 */
package com.fenriro.sdk.ve.di

import com.fenriro.sdk.core.AREffectPlayerProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.ve.render.IMaskRendererFactory
import com.fenriro.sdk.ve.render.MaskRenderFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MaskRenderFactoryDefinition : (Scope, ParametersHolder) -> IMaskRendererFactory {

    override fun invoke(scope: Scope, params: ParametersHolder): IMaskRendererFactory {
        // Both dependencies are resolved before the constructor runs, so a missing definition for
        // either fails here, with the AR effect player provider checked first.
        val arEffectPlayerProvider: AREffectPlayerProvider = scope.get()
        val mediaSizeResolver: MediaSizeResolver = scope.get()
        return MaskRenderFactory(arEffectPlayerProvider, mediaSizeResolver)
    }
}
