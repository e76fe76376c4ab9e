/*
 * Creates a new DurationHelper on each call, reading neither the scope nor the parameters.
 */
package com.fenriro.sdk.ve.di

import com.fenriro.sdk.ve.ext.DurationHelper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DurationHelperDefinition : (Scope, ParametersHolder) -> DurationHelper {

    override fun invoke(scope: Scope, params: ParametersHolder) = DurationHelper()
}
