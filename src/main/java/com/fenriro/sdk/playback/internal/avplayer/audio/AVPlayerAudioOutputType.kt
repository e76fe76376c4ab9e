package com.fenriro.sdk.playback.internal.avplayer.audio

/**
 * The kind of [AVPlayerAudioOutput] a player plays to; the first constant is the default.
 */
enum class AVPlayerAudioOutputType {
    AUDIO_TRACK
}
