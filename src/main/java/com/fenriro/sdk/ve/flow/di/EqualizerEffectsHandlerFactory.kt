/*
 * Koin definition that builds an EqualizerEffectsHandler from the equalizer effects that
 * VideoEffectsHelper reports as available for the app context.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.android.sdk.ve.timeline.music.data.EqualizerEffectsHandler
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.ve.flow.R
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object EqualizerEffectsHandlerFactory :
    Function2<Scope, ParametersHolder, EqualizerEffectsHandler> {
    /**
     * The available effects are queried once, when the handler is created; the second argument
     * resolves by type from the scope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): EqualizerEffectsHandler =
        EqualizerEffectsHandler(
            VideoEffectsHelper.takeAvailableEqualizerEffects(scope.androidContext()),
            scope.get(),
            R.drawable.bg_effect_normal
        )
}
