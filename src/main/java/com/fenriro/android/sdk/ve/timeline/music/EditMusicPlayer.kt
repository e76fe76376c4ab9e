/*
 * Declares the operations for previewing an editor music effect: loading its source, limiting
 * playback to a float range, playing, pausing, seeking, volume and fade control, periodic position
 * callbacks and releasing.
 */
package com.fenriro.android.sdk.ve.timeline.music

import android.content.Context
import android.util.Range
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect

interface EditMusicPlayer {
    fun setSource(context: Context, musicEffect: EditorMusicEffect)
    fun setRange(range: Range<Float>)
    fun start()
    fun isPlaying(): Boolean
    fun pause()
    fun seekTo(progressPos: Int)
    fun setVolume(volume: Float)
    /**
     * By default the frequency is 1 and the tick callback does nothing.
     */
    fun requestCurrentPositionUpdates(frequency: Long = 1, tick: (Long) -> Unit = {})
    fun removeCurrentPositionUpdates()
    fun applyFade(fadeEffect: FadeEffect)
    fun release()
}
