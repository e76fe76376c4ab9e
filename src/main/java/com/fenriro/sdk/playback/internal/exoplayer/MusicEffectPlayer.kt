/*
 * Contract for one music effect's player, driven by the video's start, stop, seek, speed and
 * position updates.
 */
package com.fenriro.sdk.playback.internal.exoplayer

import android.os.ParcelUuid
import com.fenriro.sdk.ve.effects.music.MusicEffect

interface MusicEffectPlayer {
    val trackId: ParcelUuid
    fun putMusicEffect(effect: MusicEffect)
    fun release()
    fun setSpeed(speed: Float)
    fun seekTo(pos: Long)
    fun videoHasStarted(videoPos: Long)
    fun videoHasStopped()
    fun restart()
    fun updatePlayerPosition(posMs: Int)
}
