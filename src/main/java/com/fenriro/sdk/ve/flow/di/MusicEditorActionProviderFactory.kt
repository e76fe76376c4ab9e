/*
 * Returns a factory lambda that builds a MusicEditorActionProvider seeded with equalizer effects.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.android.sdk.ve.timeline.music.data.MusicEditorActionProvider
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The effect list is fetched from VideoEffectsHelper with the scope's Android context on each
 * invocation. androidContext throws if no Android context was registered.
 */
@Suppress("FunctionName")
internal fun MusicEditorActionProviderFactory(): (Scope, ParametersHolder) -> MusicEditorActionProvider =
    { scope, _ ->
        MusicEditorActionProvider(VideoEffectsHelper.takeAvailableEqualizerEffects(scope.androidContext()))
    }
