/*
 * Declares the Koin bindings for the playback SDK. The provider and wrapper factory are shared
 * singletons built around the Koin instance. Each VideoPlayer request builds a new
 * FenriroVideoPlayer from the graph and the Android context.
 */
package com.fenriro.sdk.playback.di

import com.fenriro.sdk.playback.PlayerType
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.playback.VideoPlayerFactory
import com.fenriro.sdk.playback.internal.FenriroVideoPlayer
import com.fenriro.sdk.playback.internal.PlayerWrapperFactory
import com.fenriro.sdk.playback.internal.avplayer.audio.AVPlayerAudioOutputType
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

class VePlaybackSdkKoinModule {

    val module: Module = module {

        single<VideoPlayerProvider> { VideoPlayerProvider(VideoPlayerFactory(getKoin())) }

        factory<VideoPlayer> {
            FenriroVideoPlayer(
                maskRendererFactory = get(),
                durationHelper = get(),
                playerWrapperFactory = get(),
                context = androidContext()
            )
        }

        // Both enum bindings resolve to the first declared constant, so reordering either enum
        // changes the default the graph supplies.
        factory<PlayerType> { PlayerType.values().first() }

        factory<AVPlayerAudioOutputType> { AVPlayerAudioOutputType.values().first() }

        single<PlayerWrapperFactory> { PlayerWrapperFactory(getKoin()) }

    }
}
