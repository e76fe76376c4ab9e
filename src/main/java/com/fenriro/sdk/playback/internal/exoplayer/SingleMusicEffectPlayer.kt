/*
 * Plays one music effect's audio with its own ExoPlayer and keeps it in step with the video
 * timeline. Timeline positions are mapped into the source by the ratio of normal-speed duration to
 * timeline duration. videoHasStarted and seekTo place the audio, then updatePlayerPosition starts
 * it when the video reaches the effect, stops it at the effect's end and sets the volume for each
 * position. isVideoPlaying and isEffectPlayed gate those updates, and putMusicEffect reloads the
 * source.
 */
package com.fenriro.sdk.playback.internal.exoplayer

import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.ve.effects.music.getAsTimelineRange
import com.fenriro.sdk.ve.effects.music.obtainVolume
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource

class SingleMusicEffectPlayer(
    context: Context,
    musicEffect: MusicEffect
) : MusicEffectPlayer {

    /**
     * Assigning a new effect reloads the player through initWithEffect, which also clears
     * isEffectPlayed.
     */
    private var musicEffect = musicEffect
        set(value) {
            field = value
            initWithEffect(value)
        }

    override val trackId = musicEffect.uuid
    private val player = ExoPlayer.Builder(context).build()
    /**
     * Declared, like player and the two flags, above the init block, because init reads them and
     * properties are set in declaration order.
     */
    private val extractorFactory by lazy(mode = LazyThreadSafetyMode.NONE) {
        val factory = DefaultExtractorsFactory().apply {
            // Lets the extractor seek by assuming a constant bitrate in streams without a seek
            // table.
            setConstantBitrateSeekingEnabled(true)
        }
        ProgressiveMediaSource.Factory(
            DefaultDataSource.Factory(context),
            factory
        )
    }

    /**
     * True once the effect has played to its end or the video started past it; while it is true,
     * updatePlayerPosition does nothing.
     */
    private var isEffectPlayed = false
    private var isVideoPlaying = false

    init {
        initWithEffect(musicEffect)
    }

    override fun setSpeed(speed: Float) {
        player.playbackParameters = PlaybackParameters(speed)
    }

    override fun seekTo(pos: Long) {
        Log.d(LOG_TAG, "seekTo $pos")
        val timelineMusicRange = musicEffect.getAsTimelineRange()
        val effectStart = timelineMusicRange.first
        val effectEnd = timelineMusicRange.last
        if (pos in effectStart..effectEnd) {
            val relativeMillis = pos - musicEffect.startOnTimelineMs
            // Example: start on timeline 1000, timeline duration 2000, normal-speed duration 4000,
            // source start 500. A pos of 1500 gives 500 ms, scaled to 1000, so the player seeks to
            // 1500 in the source.
            val millisFromEffectStart = (relativeMillis.toDouble() / musicEffect.effectDurationMs * musicEffect.normalSpeedEffectDurationMs).toLong()
            player.seekTo(musicEffect.startOnSourceMs + millisFromEffectStart)
            player.volume = musicEffect.obtainVolume(pos.toInt())
        }
        // Paused even when pos lies outside the effect, leaving the player where it was.
        player.playWhenReady = false
    }

    override fun videoHasStarted(videoPos: Long) {
        Log.d(LOG_TAG, "videoHasStarted at $videoPos")
        isVideoPlaying = true
        val effectTimelineRange = musicEffect.getAsTimelineRange()
        val effectStart = effectTimelineRange.first
        val effectEnd = effectTimelineRange.last
        // Before the effect, the player is left idle for updatePlayerPosition to start later.
        if (videoPos < effectStart) {
            isEffectPlayed = false
        } else if (videoPos in effectStart..effectEnd) {
            isEffectPlayed = false
            val millisFromEffectStart = ((videoPos - musicEffect.startOnTimelineMs).toDouble() / musicEffect.effectDurationMs * musicEffect.normalSpeedEffectDurationMs).toLong()
            player.seekTo(musicEffect.startOnSourceMs + millisFromEffectStart)
            player.volume = musicEffect.obtainVolume(videoPos.toInt())
            player.playWhenReady = true
        } else if (videoPos > effectEnd) {
            isEffectPlayed = true
        }
    }

    override fun videoHasStopped() {
        Log.d(LOG_TAG, "stop")
        isVideoPlaying = false
        player.playWhenReady = false
    }

    override fun restart() {
        Log.d(LOG_TAG, "restart")
        player.playWhenReady = false
        isEffectPlayed = false
        player.seekTo(musicEffect.startOnSourceMs)
    }

    override fun release() {
        Log.d(LOG_TAG, "release()")
        player.release()
    }

    override fun putMusicEffect(effect: MusicEffect) {
        musicEffect = effect
    }

    override fun updatePlayerPosition(posMs: Int) {
        // Acts only while the video plays and the effect is not finished.
        if (!isVideoPlaying) return
        if (!isEffectPlayed) {
            if (!player.isPlaying && posMs >= musicEffect.startOnTimelineMs) {
                player.playWhenReady = true
            }
            // Reaching start plus duration pauses the audio and marks the effect played.
            if (player.isPlaying && posMs >= musicEffect.startOnTimelineMs + musicEffect.effectDurationMs) {
                player.playWhenReady = false
                isEffectPlayed = true
            }
            player.volume = musicEffect.obtainVolume(posMs)
        }
    }

    private fun initWithEffect(effect: MusicEffect) {
        val mediaSource: MediaSource = extractorFactory.createMediaSource(
            MediaItem.fromUri(effect.playUri)
        )
        player.stop()
        player.setMediaSource(mediaSource)
        player.prepare()
        // Looping repeats the source; the stop at the effect's end comes from updatePlayerPosition
        // instead.
        player.repeatMode = Player.REPEAT_MODE_ALL
        player.setSeekParameters(SeekParameters.EXACT)
        player.volume = effect.obtainVolume(0)
        player.seekTo(effect.startOnSourceMs)
        player.playWhenReady = false
        isEffectPlayed = false
    }

    companion object {
        private const val LOG_TAG = "SingleMusicEffectPlayer"
    }

}
