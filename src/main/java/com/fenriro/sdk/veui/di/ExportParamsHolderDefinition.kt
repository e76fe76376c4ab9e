/*
 * Koin definition that returns a newly constructed ExportParamsHolder each time it is invoked,
 * with neither the scope nor the parameters feeding into it.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.data.ExportParamsHolder

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNCHECKED_CAST")
internal object ExportParamsHolderDefinition : Function2<Scope, ParametersHolder, ExportParamsHolder> {
    override fun invoke(scope: Scope, any: ParametersHolder): ExportParamsHolder {
        return ExportParamsHolder()
    }
}
