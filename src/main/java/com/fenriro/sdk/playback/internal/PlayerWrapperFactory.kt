/*
 * Resolves the context and the bound PlayerType from Koin and builds the matching PlayerWrapper, a
 * new one on each call.
 */
package com.fenriro.sdk.playback.internal

import android.content.Context
import com.fenriro.sdk.playback.PlayerType
import com.fenriro.sdk.playback.internal.avplayer.AVPlayerWrapper
import com.fenriro.sdk.playback.internal.avplayer.audio.AVPlayerAudioOutputProvider
import com.fenriro.sdk.playback.internal.exoplayer.VideoExoPlayerWrapper
import com.fenriro.sdk.ve.ext.DurationHelper
import org.koin.core.Koin

/**
 * Makes the [PlayerWrapper] of the bound [PlayerType].
 */
internal class PlayerWrapperFactory(private val koin: Koin) {

    fun providePlayerWrapper(): PlayerWrapper {
        val context = koin.get<Context>()
        return when (koin.get<PlayerType>()) {
            // The AV player takes its decoder factory and its audio output type from Koin, both
            // resolved by type.
            PlayerType.AV_PLAYER -> AVPlayerWrapper(
                context,
                koin.get(),
                AVPlayerAudioOutputProvider(koin.get())
            )
            // The ExoPlayer wrapper needs only the context from Koin and gets a DurationHelper of
            // its own.
            PlayerType.EXO_PLAYER -> VideoExoPlayerWrapper(context, DurationHelper())
        }
    }
}
