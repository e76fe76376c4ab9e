/*
 * Each invocation yields a new TimelineDurationFormatter exposed as DurationFormatter, with no
 * scope lookups and the passed parameters left unused.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.android.sdk.ve.timeline.utils.TimelineDurationFormatter
import com.fenriro.sdk.core.data.DurationFormatter

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TimelineDurationFormatterDefinition : (Scope, ParametersHolder) -> DurationFormatter {
    override fun invoke(scope: Scope, parameter: ParametersHolder): DurationFormatter {
        return TimelineDurationFormatter()
    }
}
