package com.fenriro.sdk.playback

import org.koin.core.Koin

/**
 * Makes new [VideoPlayer]s from the Koin container.
 */
class VideoPlayerFactory(private val koin: Koin) {
    fun provideVideoPlayer(): VideoPlayer = koin.get()
}
