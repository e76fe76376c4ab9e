/*
 * Koin definition for the TrimmerActionsProvider binding: each invocation returns a freshly built
 * DefaultTrimmerActionsProvider, constructed without anything from the scope or the parameter
 * holder.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.ui.trimmer.DefaultTrimmerActionsProvider
import com.fenriro.sdk.veui.ui.trimmer.TrimmerActionsProvider

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNCHECKED_CAST")
internal object DefaultTrimmerActionsProviderDefinition :
    Function2<Scope, ParametersHolder, TrimmerActionsProvider> {

    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): TrimmerActionsProvider =
        DefaultTrimmerActionsProvider()
}
