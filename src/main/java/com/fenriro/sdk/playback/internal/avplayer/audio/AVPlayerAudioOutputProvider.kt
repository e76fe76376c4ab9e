package com.fenriro.sdk.playback.internal.avplayer.audio

/**
 * Makes a new [AVPlayerAudioOutput] of [type] for each player.
 */
class AVPlayerAudioOutputProvider(private val type: AVPlayerAudioOutputType) {

    internal fun provide(): AVPlayerAudioOutput = when (type) {
        AVPlayerAudioOutputType.AUDIO_TRACK -> AudioTrackOutput()
    }
}
