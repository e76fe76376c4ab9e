/*
 * Koin factory that ignores its scope and parameters and builds a fresh DurationFormatter with no
 * arguments on every invocation.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.core.data.DurationFormatter
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AltDurationFormatterFactory : (Scope, ParametersHolder) -> DurationFormatter {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DurationFormatter {
        return DurationFormatter()
    }
}
