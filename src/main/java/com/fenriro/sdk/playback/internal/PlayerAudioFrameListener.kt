package com.fenriro.sdk.playback.internal

import com.fenriro.sdk.core.media.AudioSamplesHolder

/**
 * Receives copies of the audio that a [PlayerWrapper] plays.
 */
interface PlayerAudioFrameListener {

    fun onAudioFrameReceived(frame: AudioSamplesHolder)

    /**
     * The audio received so far is dropped (seek or new sources).
     */
    fun flush()
}
