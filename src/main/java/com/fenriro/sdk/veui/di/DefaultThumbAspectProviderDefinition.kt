/*
 * Koin definition for the ThumbAspectProvider binding: each call constructs a
 * DefaultThumbAspectProvider with no arguments, taking nothing from the scope or the parameters.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.domain.DefaultThumbAspectProvider
import com.fenriro.sdk.veui.domain.ThumbAspectProvider

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNCHECKED_CAST")
internal object DefaultThumbAspectProviderDefinition :
    Function2<Scope, ParametersHolder, ThumbAspectProvider> {

    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): ThumbAspectProvider =
        DefaultThumbAspectProvider()
}
