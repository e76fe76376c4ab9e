/*
 * Each invoke returns a new InterestLoader built with no arguments. The Koin scope and parameters
 * go unused.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.data.InterestLoader
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object InterestLoaderFactory : Function2<Scope, ParametersHolder, InterestLoader> {
    override fun invoke(scope: Scope, params: ParametersHolder): InterestLoader {
        return InterestLoader()
    }
}
