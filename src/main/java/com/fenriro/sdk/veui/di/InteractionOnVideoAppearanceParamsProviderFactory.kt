/*
 * A Koin factory function that returns a new, default-constructed
 * InteractionOnVideoAppearanceParamsProvider on each invoke, taking nothing from the scope or
 * parameters.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.ui.InteractionOnVideoAppearanceParamsProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object InteractionOnVideoAppearanceParamsProviderFactory : Function2<Scope, ParametersHolder, InteractionOnVideoAppearanceParamsProvider> {
    override fun invoke(scope: Scope, params: ParametersHolder): InteractionOnVideoAppearanceParamsProvider {
        return InteractionOnVideoAppearanceParamsProvider()
    }
}
