/*
 * Declares the internal contract for the engine that plays video ranges. It is initialised with a
 * video frame listener and an optional audio listener. It reports state changes and errors through
 * Listener and exposes its position as a TimeBundle.
 */
package com.fenriro.sdk.playback.internal

import android.util.Size
import com.fenriro.sdk.playback.PlaybackError
import com.fenriro.sdk.playback.PlayerState
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import com.fenriro.sdk.ve.effects.music.MusicEffect

internal interface PlayerWrapper {

    val currentVideoRecordRange: VideoRecordRange?

    val currentTimeBundle: TimeBundle?

    fun init(
        videoListener: PlayerVideoFrameListener,
        audioListener: PlayerAudioFrameListener? = null
    )

    fun setListener(listener : Listener)

    fun setVideoVolume(volumeVideo: Float)

    fun setSpeed(speedEffects: Iterable<SpeedTimedEffect>)

    fun setSpeedEnabled(enabled: Boolean)

    fun setMusicEffects(effects: List<MusicEffect>)

    val isPlaying: Boolean

    val isEnded: Boolean

    fun play(isRepeat : Boolean)

    fun pause()

    fun rewind()

    fun seekTo(timeBundle: TimeBundle)

    fun setDrawSize(size: Size)

    fun putVideoRanges(
        videoRanges: List<VideoRecordRange>,
        seekPosition: TimeBundle? = null
    ): List<LongRange>

    /**
     * The empty default body means implementations need not override this.
     */
    fun updatePlayerPosition(
        posInWindow: Int,
        totalPos: Int
    ) {
    }

    /**
     * Completion is signalled through onReleased rather than by returning.
     */
    fun release(onReleased: () -> Unit)

    interface Listener {
        fun onStateChanged(state: PlayerState)
        fun onError(e: PlaybackError)
    }
}
