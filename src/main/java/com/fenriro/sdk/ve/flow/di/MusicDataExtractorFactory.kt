/*
 * Returns a factory lambda that builds MusicDataExtractorImpl as the MusicDataExtractor
 * implementation.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.core.domain.MusicDataExtractor
import com.fenriro.sdk.ve.flow.music.MusicDataExtractorImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Arguments are positional: the first is resolved by type, the second by the same
 * "audioDurationExtractor" qualifier that EditMusicPlayerFactory uses.
 */
@Suppress("FunctionName")
internal fun MusicDataExtractorFactory(): (Scope, ParametersHolder) -> MusicDataExtractor = { scope: Scope, _: ParametersHolder ->
    MusicDataExtractorImpl(
        scope.get(),
        scope.get(named("audioDurationExtractor"))
    )
}
