/*
 * Supplies DefaultAspectRatioProvider as a Koin definition; it takes nothing from the scope or the
 * parameters, and each call returns a new instance.
 */
package com.fenriro.sdk.ve.di

import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.DefaultAspectRatioProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AspectRatioProviderDefinition : (Scope, ParametersHolder) -> AspectRatioProvider {

    override fun invoke(scope: Scope, params: ParametersHolder): AspectRatioProvider =
        DefaultAspectRatioProvider()
}
