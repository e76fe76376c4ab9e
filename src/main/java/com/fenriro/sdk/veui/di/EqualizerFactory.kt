/*
 * Koin factory that builds an Equalizer whose ffmpeg dependency is resolved from the scope.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.ve.processing.Equalizer
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object EqualizerFactory : (Scope, ParametersHolder) -> Equalizer {
    /**
     * No return type is declared; Kotlin infers Equalizer from the constructor call.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        Equalizer(ffmpeg = scope.get())
}
