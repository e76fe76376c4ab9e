/*
 * Resolves EditorConfig from the Koin scope and returns its trimmerMinSourceVideoDurationMs value
 * as the injected Long. The parameters are ignored.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.data.EditorConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TrimmerMinSourceVideoDurationFactory : Function2<Scope, ParametersHolder, Long> {
    override fun invoke(scope: Scope, params: ParametersHolder): Long {
        return scope.get<EditorConfig>().trimmerMinSourceVideoDurationMs
    }
}
