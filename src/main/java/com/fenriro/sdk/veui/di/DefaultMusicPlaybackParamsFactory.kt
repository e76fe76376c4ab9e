/*
 * Koin factory that binds the MusicPlaybackParams interface to a new DefaultMusicPlaybackParams
 * built with its default constructor; scope and parameters go unused.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.core.data.MusicPlaybackParams
import com.fenriro.sdk.ve.data.DefaultMusicPlaybackParams
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultMusicPlaybackParamsFactory : (Scope, ParametersHolder) -> MusicPlaybackParams {

    override fun invoke(scope: Scope, parameters: ParametersHolder): MusicPlaybackParams =
        DefaultMusicPlaybackParams()
}
