package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.data.captions.FenriroCaptionsLoader
import com.fenriro.sdk.veui.data.captions.CaptionsLoader
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Typed as producing CaptionsLoader, so the graph sees the interface while a FenriroCaptionsLoader
 * is built.
 */
internal object CaptionsLoaderDefinition : Function2<Scope, ParametersHolder, CaptionsLoader> {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder) = FenriroCaptionsLoader(
        captionsService = scope.get(),
    )
}
