/*
 * Provides a factory lambda that backs the EditMusicPlayer interface with EditMusicExoPlayer,
 * built from scope dependencies.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.android.sdk.ve.timeline.music.EditMusicPlayer
import com.fenriro.android.sdk.ve.timeline.music.data.EditMusicExoPlayer
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * The duration extractor is resolved by the "audioDurationExtractor" qualifier, which must be
 * registered in the scope.
 */
@Suppress("FunctionName")
internal fun EditMusicPlayerFactory(): (Scope, ParametersHolder) -> EditMusicPlayer = { scope: Scope, _: ParametersHolder ->
    EditMusicExoPlayer(
        context = scope.get(),
        durationExtractor = scope.get(named("audioDurationExtractor")),
    )
}
