/*
 * Koin factory that creates a new DurationFormatter on each call, building the same object as
 * AltDurationFormatterFactory.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.core.data.DurationFormatter
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DurationFormatterFactory : (Scope, ParametersHolder) -> DurationFormatter {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DurationFormatter =
        DurationFormatter()
}
