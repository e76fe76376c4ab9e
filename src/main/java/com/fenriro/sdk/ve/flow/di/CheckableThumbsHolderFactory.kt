/*
 * Creates a CheckableThumbsHolder from two scope lookups: the first argument is resolved by type,
 * the second is the dispatcher bound under the ioDispatcher name.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.cameraui.data.CheckableThumbsHolder

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object CheckableThumbsHolderFactory : (Scope, ParametersHolder) -> CheckableThumbsHolder {
    override fun invoke(scope: Scope, parameter: ParametersHolder): CheckableThumbsHolder {
        return CheckableThumbsHolder(scope.get(),scope.get(named("ioDispatcher")))
    }
}
