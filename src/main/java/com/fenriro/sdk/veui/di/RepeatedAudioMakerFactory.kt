/*
 * Koin factory that provides RepeatedAudioMaker as a WavRepeatedAudioMaker built with the Koin
 * Android context; it throws if Koin was started without one.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.domain.RepeatedAudioMaker
import com.fenriro.sdk.veui.domain.WavRepeatedAudioMaker
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object RepeatedAudioMakerFactory : (Scope, ParametersHolder) -> RepeatedAudioMaker {

    override fun invoke(scope: Scope, parameters: ParametersHolder): RepeatedAudioMaker =
        WavRepeatedAudioMaker(scope.androidContext())
}
