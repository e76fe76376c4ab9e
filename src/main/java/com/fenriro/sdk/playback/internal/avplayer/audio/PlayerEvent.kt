/*
 * Defines the closed set of messages for the audio player, each carrying its own payload: sources
 * to prepare, an audio frame, speed effects, or nothing.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import com.fenriro.sdk.ve.processing.AudioFrameParams

import java.util.concurrent.CountDownLatch

internal sealed class PlayerEvent {
    data class Prepare(val audios: List<AVPlayerMusic.AudioSource>) : PlayerEvent()
    /**
     * A caller holding this latch can block on await() until the receiver counts it down.
     */
    data class SeekTo(val latch: CountDownLatch) : PlayerEvent()
    data class OnFrameReceived(val frame: AudioFrameParams) : PlayerEvent()
    data class SetSpeedEffects(val effects: Iterable<SpeedTimedEffect>) : PlayerEvent()
    object Release : PlayerEvent()
    object Flush : PlayerEvent()
}
