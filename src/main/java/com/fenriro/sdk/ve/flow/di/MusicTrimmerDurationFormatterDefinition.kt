/*
 * Returns a fresh MusicTrimmerDurationFormatter typed as DurationFormatter on every invocation; it
 * takes nothing from the scope and ignores the parameters.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.android.sdk.ve.timeline.utils.MusicTrimmerDurationFormatter
import com.fenriro.sdk.core.data.DurationFormatter

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MusicTrimmerDurationFormatterDefinition : (Scope, ParametersHolder) -> DurationFormatter {
    override fun invoke(scope: Scope, parameter: ParametersHolder): DurationFormatter {
        return MusicTrimmerDurationFormatter()
    }
}
