package com.fenriro.sdk.playback.internal.avplayer.sync

import com.fenriro.sdk.playback.PlayerState
import com.fenriro.sdk.ve.effects.SpeedTimedEffect

/**
 * Keeps the video and the music of a player at the same position.
 */
internal interface AVPlayerSync {

    val currentPositionMs: Int

    val currentWindow: Int

    val playerState: PlayerState

    fun setSpeedEffects(speedEffects: Iterable<SpeedTimedEffect>)

    fun resetVideo()

    fun resetAudio()

    interface Listener {
        fun onPlayerStateChanged(state: PlayerState)

        /**
         * Playback looped back to the first range.
         */
        fun onRestarted()

        fun onPositionChanged(windowIndex: Int, positionInWindowMs: Int) {}
    }
}
