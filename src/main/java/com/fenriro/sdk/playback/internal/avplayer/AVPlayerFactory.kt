/*
 * Builds an AVPlayerWrapper with the default video decoder factory and an audio output provider of
 * the given type, with no Koin lookups.
 */
package com.fenriro.sdk.playback.internal.avplayer

import android.content.Context
import com.fenriro.sdk.playback.internal.avplayer.audio.AVPlayerAudioOutputProvider
import com.fenriro.sdk.playback.internal.avplayer.audio.AVPlayerAudioOutputType
import com.fenriro.sdk.ve.processing.DefaultVideoDecoderFactory

/**
 * Makes an [AVPlayerWrapper] outside Koin, e.g. for picture-in-picture sources.
 */
internal class AVPlayerFactory(
    private val context: Context,
    private val outputType: AVPlayerAudioOutputType
) {
    /**
     * Each call gives a new wrapper that shares the context and output type.
     */
    fun providePlayerWrapper() = AVPlayerWrapper(
        context,
        DefaultVideoDecoderFactory,
        AVPlayerAudioOutputProvider(outputType)
    )
}
