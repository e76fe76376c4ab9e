/*
 * Builds a GifMaker around the FFmpeg instance resolved from the scope, so an FFmpeg definition
 * must be reachable for this to resolve.
 */
package com.fenriro.sdk.ve.di

import com.fenriro.sdk.ve.processing.FFmpeg
import com.fenriro.sdk.ve.processing.GifMaker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object GifMakerDefinition : (Scope, ParametersHolder) -> GifMaker {

    override fun invoke(scope: Scope, params: ParametersHolder): GifMaker =
        GifMaker(scope.get<FFmpeg>())
}
