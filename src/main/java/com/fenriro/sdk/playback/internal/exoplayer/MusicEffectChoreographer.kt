/*
 * Keeps one player per music effect and forwards every playback command from the video side to all
 * of them. setupWithMusicEffectList replaces the players, and the last speed is stored so players
 * built later start at it.
 */
package com.fenriro.sdk.playback.internal.exoplayer

import android.content.Context
import com.fenriro.sdk.ve.effects.music.MusicEffect

class MusicEffectChoreographer(
    private val context: Context
) {

    private val musicEffectPlayers = mutableListOf<MusicEffectPlayer>()
    private var speed = 1f

    fun setupWithMusicEffectList(effects: List<MusicEffect>) {
        // Frees and drops the current players first, so a repeated setup leaves only the new
        // effects.
        release()
        effects.forEach {
            musicEffectPlayers.add(provideMusicPlayer(it))
        }
    }

    fun setSpeed(speed: Float) {
        this.speed = speed
        musicEffectPlayers.forEach { musicPlayer ->
            musicPlayer.setSpeed(speed)
        }
    }

    fun seekTo(pos: Long) {
        musicEffectPlayers.forEach { it.seekTo(pos) }
    }

    fun restart() {
        musicEffectPlayers.forEach { it.restart() }
    }

    fun videoHasStarted(videoPos: Long) {
        musicEffectPlayers.forEach { it.videoHasStarted(videoPos) }
    }

    fun videoHasStopped() {
        musicEffectPlayers.forEach { it.videoHasStopped() }
    }

    fun release() {
        musicEffectPlayers.forEach { it.release() }
        musicEffectPlayers.clear()
    }

    fun updatePlayerPosition(posMs: Int) {
        musicEffectPlayers.forEach { it.updatePlayerPosition(posMs) }
    }

    private fun provideMusicPlayer(effect: MusicEffect): MusicEffectPlayer {
        return SingleMusicEffectPlayer(context, effect).apply {
            // Uses the stored speed, so setSpeed called before setup still applies.
            setSpeed(speed)
        }
    }
}
