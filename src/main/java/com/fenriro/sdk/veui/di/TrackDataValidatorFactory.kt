/*
 * Koin factory that builds TrackDataValidatorImpl around an audio duration extractor taken from
 * the scope.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.core.data.TrackDataValidator
import com.fenriro.sdk.core.data.TrackDataValidatorImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object TrackDataValidatorFactory : (Scope, ParametersHolder) -> TrackDataValidator {
    /**
     * The extractor is looked up by the qualifier name "audioDurationExtractor"; an unqualified
     * definition of the same type would not match.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): TrackDataValidator =
        TrackDataValidatorImpl(audioDurationExtractor = scope.get(named("audioDurationExtractor")))
}
