/*
 * A Koin factory function whose invoke returns a new StringColorGenerator as the ColorGenerator,
 * using neither the scope nor the supplied parameters.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.domain.ColorGenerator
import com.fenriro.sdk.veui.domain.StringColorGenerator
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ColorGeneratorFactory : Function2<Scope, ParametersHolder, ColorGenerator> {
    override fun invoke(scope: Scope, params: ParametersHolder): ColorGenerator {
        return StringColorGenerator()
    }
}
