/*
 * Returns a factory lambda that supplies ObjectEffectTimelineViewProviderImpl as a
 * TimelineViewProvider.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEffectTimelineViewProviderImpl
import com.fenriro.sdk.veui.domain.TimelineViewProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * It shares its declared return type with MusicTimelineViewProviderFactory and reads neither
 * argument.
 */
@Suppress("FunctionName")
internal fun ObjectEffectTimelineViewProviderFactory(): (Scope, ParametersHolder) -> TimelineViewProvider =
    { _: Scope, _: ParametersHolder ->
        ObjectEffectTimelineViewProviderImpl()
    }
