/*
 * Builds the EditorSessionProvider for Koin by resolving a SessionParamsProvider from the same
 * scope, so that binding must be registered there or resolution fails.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.core.data.SessionParamsProvider
import com.fenriro.sdk.veui.session.EditorSessionProvider

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object EditorSessionProviderDefinition :
    Function2<Scope, ParametersHolder, EditorSessionProvider> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): EditorSessionProvider =
        EditorSessionProvider(scope.get<SessionParamsProvider>())
}
