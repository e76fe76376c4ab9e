/*
 * Returns a factory lambda that supplies MusicTimelineViewProviderImpl for the
 * TimelineViewProvider type.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.android.sdk.ve.timeline.music.data.MusicTimelineViewProviderImpl
import com.fenriro.sdk.veui.domain.TimelineViewProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Both arguments are ignored; ObjectEffectTimelineViewProviderFactory declares the same return
 * type.
 */
@Suppress("FunctionName")
internal fun MusicTimelineViewProviderFactory():
    (Scope, ParametersHolder) -> TimelineViewProvider = { _, _ ->
    MusicTimelineViewProviderImpl()
}
