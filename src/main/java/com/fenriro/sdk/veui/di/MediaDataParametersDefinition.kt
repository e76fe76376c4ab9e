/*
 * Parameters for resolving the named mediaDataProvider in the trimmer view model: a single false
 * Boolean.
 */
package com.fenriro.sdk.veui.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

@Suppress("UNCHECKED_CAST")
internal object MediaDataParametersDefinition : () -> ParametersHolder {
    override fun invoke(): ParametersHolder = parametersOf(false)
}
