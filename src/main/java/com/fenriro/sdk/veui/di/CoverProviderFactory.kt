/*
 * Koin factory that always returns the CoverProvider.NONE constant, ignoring scope and parameters
 * instead of building a provider.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.domain.CoverProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CoverProviderFactory : (Scope, ParametersHolder) -> CoverProvider {
    override fun invoke(scope: Scope, parameters: ParametersHolder): CoverProvider =
        CoverProvider.NONE
}
