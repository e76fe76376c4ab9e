package com.fenriro.sdk.playback

import android.graphics.Bitmap
import android.util.Size
import android.view.SurfaceHolder
import com.fenriro.sdk.core.gl.GlViewport
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.effects.TypedTimedEffect
import com.fenriro.sdk.ve.effects.music.MusicEffect
import kotlin.ranges.LongRange

/**
 * Video player.
 */
interface VideoPlayer {

    val isPlaying: Boolean
    /**
     * VideoPlayerProvider checks this to choose between prepare(size) for a fresh player and only
     * setVideoSize(size) for a reused one. releaseInstance does not undo preparation, so a pooled
     * player can skip prepare on its next use.
     */
    val isPrepared: Boolean

    /**
     * Setting surface holder
     */
    fun setSurfaceHolder(surfaceHolder: SurfaceHolder)

    /**
     * Clear surface holder previously set to [VideoPlayer]
     */
    fun clearSurfaceHolder(surfaceHolder: SurfaceHolder)

    /**
     * Sets list of recording ranges
     */
    fun setVideoRanges(videoRanges: List<VideoRecordRange>, seekTotalPositionMs: Int = -1)

    /**
     * Set callback for playback changes
     */
    fun setCallback(callback: Callback?)

    /**
     * Set size of video
     */
    fun setVideoSize(size: Size)

    /**
     * Prepare player for further usage
     *
     * @param size Size of video that will be affected by [VideoPlayer]
     * @return True when prepared successfully, False on failure to prepare player
     */
    fun prepare(size: Size): Boolean

    /**
     * Start playing video
     *
     * @param isRepeat True when playing should be repeated
     */
    fun play(isRepeat: Boolean)

    /**
     * Pause playing of video
     */
    fun pause()

    /**
     * Seeking playing of video
     */
    fun seekTo(positionMs: Int)

    /**
     * Set source for music
     */
    fun setMusicEffects(effects: List<MusicEffect>)

    /**
     * Set volume of player
     */
    fun setVolume(volume: Float)

    /**
     * Set scale type of preview output
     */
    fun setScaleType(scaleType: PlayerScaleType)

    /**
     * Set VE effects for playback, pass empty list if not needed
     */
    fun setEffects(effects: List<TypedTimedEffect<*>>)

    /**
     * Release video player resources
     *
     * @param wait block current thread until all resources released
     */
    @Throws(InterruptedException::class)
    fun release(wait: Boolean = false)

    /**
     * Take screenshot, [Callback.onScreenshotTaken] will be notified
     */
    fun takeScreenshot()

    /**
     * Enable speed effects for changing playback speed of video
     */
    fun enableSpeedEffects(enable: Boolean)

    /**
     * Enable effects for processing video frames.
     */
    fun enableObjectEffects(enable: Boolean)

    /**
     * Set mask effects listener for playback
     */
    fun setMaskEffectsListener(listener: MaskEffectsListener?)

    /**
     * Sets intensity of lut effect applied to the video
     */
    fun setLutIntensity(intensity: Float)

    /**
     * Every method has an empty default body, so an implementation overrides only the events it
     * needs. VideoPlayerProvider calls setCallback(null) before pooling a player, so the player
     * stops reporting to its previous owner.
     */
    interface Callback {
        /**
         * Called when error happens during playing (do nothing by default)
         */
        fun onVideoPlaybackError(error: PlaybackError) {}

        /**
         * Called after screenshot taken and is saved to [bmp]
         */
        fun onScreenshotTaken(bmp: Bitmap) {}

        /**
         * Called with position in current playback
         */
        fun onVideoPositionChanged(positionMs: Int) {}

        /**
         * Called when state of playing changed
         */
        fun onPlayStateChanged(state: PlayerState) {}

        /**
         * Called when [viewport] changed
         */
        fun onViewportChanged(viewport: GlViewport) {}

        /**
         * Called when ranges are changed
         */
        fun onRangeDurationsMsUpdated(durationsMs: List<LongRange>) {}
    }

    /**
     * Start and done are reported with the effect path, so the two calls can be matched. Both
     * default to no-op. The provider clears this listener together with the callback when a player
     * goes back to the pool.
     */
    interface MaskEffectsListener {
        /**
         * Called when [VideoPlayer] starts initial activation of the Effect
         */
        fun onEffectInitialActivationStart(path: String) {}

        /**
         * Called when [VideoPlayer] completes initial activation of the Effect
         */
        fun onEffectInitialActivationDone(path: String) {}
    }
}
