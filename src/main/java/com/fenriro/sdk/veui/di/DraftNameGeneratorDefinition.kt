/*
 * Supplies DraftNameGenerator instances to Koin: invoke constructs one with no arguments, so no
 * scope binding or parameter feeds into it.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.domain.DraftNameGenerator

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNCHECKED_CAST")
internal object DraftNameGeneratorDefinition :
    Function2<Scope, ParametersHolder, DraftNameGenerator> {

    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): DraftNameGenerator {
        return DraftNameGenerator()
    }
}
