/*
 * Declares the playback contract for one audio track: preparing it from a Uri, playing, pausing,
 * seeking, looping a range, changing speed and reporting position to a listener.
 */
package com.fenriro.sdk.core.data

import android.net.Uri

interface AudioPlayer {

    fun pause()

    fun play(repeat: Boolean, fromMs: Long)

    fun repeat(flag: Boolean)

    fun reset(stop: Boolean = false)

    fun prepareTrack(uri: Uri)

    val isPlaying: Boolean

    fun hasTrack() : Boolean

    fun release()

    fun setPositionUpdateListener(listener: (Long) -> Unit)

    fun removePositionUpdateListener()

    fun seekTo(positionMs: Long)

    fun setSpeed(speed: Float)

    fun playRangeInLoop(fromMs: Long, toMs: Long)
}
