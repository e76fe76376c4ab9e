/*
 * Supplies a new EmptyOrderProvider as the OrderProvider on each call, reading neither the scope
 * nor any injection parameters.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.core.data.OrderProvider
import com.fenriro.sdk.ve.flow.provider.EmptyOrderProvider

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object EmptyOrderProviderDefinition : (Scope, ParametersHolder) -> OrderProvider {

    override fun invoke(scope: Scope, parameter: ParametersHolder): OrderProvider = EmptyOrderProvider()
}
