/*
 * Creates the VideoTrimmerSessionProvider for Koin from two scope lookups, passed in constructor
 * order: a SessionParamsProvider (the same type EditorSessionProvider is built from) and an
 * AspectsProvider.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.core.data.SessionParamsProvider
import com.fenriro.sdk.ve.data.aspect.AspectsProvider
import com.fenriro.sdk.veui.session.VideoTrimmerSessionProvider

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNCHECKED_CAST")
internal object VideoTrimmerSessionProviderDefinition :
    Function2<Scope, ParametersHolder, VideoTrimmerSessionProvider> {

    /**
     * Only bindings already present in the scope drive construction. The parameter holder passed
     * in is not consulted.
     */
    override fun invoke(
        scope: Scope,
        any: ParametersHolder
    ): VideoTrimmerSessionProvider {
        return VideoTrimmerSessionProvider(
            scope.get<SessionParamsProvider>(),
            scope.get<AspectsProvider>()
        )
    }
}
