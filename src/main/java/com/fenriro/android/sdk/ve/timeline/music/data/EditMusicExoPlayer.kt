package com.fenriro.android.sdk.ve.timeline.music.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Range
import com.fenriro.android.sdk.ve.timeline.music.EditMusicPlayer
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.core.media.DurationExtractor
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player

/**
 * Plays the clip being edited with ExoPlayer: only the trimmed range (in percent of the source),
 * looped, at the clip's volume, faded in and out at the range's edges.
 *
 * A poll on the main thread keeps the playback inside the range, applies the fade and reports the
 * position to the listener of [requestCurrentPositionUpdates].
 */
class EditMusicExoPlayer(
    private val context: Context,
    private val durationExtractor: DurationExtractor
) : EditMusicPlayer {

    private var player: ExoPlayer? = null
    private var sourceDurationMs = 0L
    private var range = Range(0f, 100f)
    private var fadeEffect = FadeEffect.EMPTY
    private var volume = 1f

    private val handler = Handler(Looper.getMainLooper())
    private var tick: ((Long) -> Unit)? = null
    private var tickEvery = 1L
    private var pollCount = 0L

    private val poll = object : Runnable {
        override fun run() {
            val exoPlayer = player ?: return
            val position = exoPlayer.currentPosition
            if (position >= rangeEndMs() || position < rangeStartMs()) {
                exoPlayer.seekTo(rangeStartMs())
            }
            applyVolume(exoPlayer.currentPosition)
            if (pollCount++ % tickEvery == 0L) tick?.invoke(exoPlayer.currentPosition)
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    override fun setSource(context: Context, musicEffect: EditorMusicEffect) {
        release()
        sourceDurationMs = musicEffect.sourceDurationMs.takeIf { it > 0 }
            ?: durationExtractor.extractDurationMilliSec(context, musicEffect.playUri)
        volume = musicEffect.volume
        fadeEffect = musicEffect.fadeEffect
        val startPercent = percentOf(musicEffect.startOnSourceMs)
        range = Range(startPercent, percentOf(musicEffect.startOnSourceMs + musicEffect.normalSpeedEffectDurationMs).coerceAtLeast(startPercent))
        player = ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(musicEffect.playUri))
            repeatMode = Player.REPEAT_MODE_ONE
            prepare()
            seekTo(rangeStartMs())
        }
        applyVolume(rangeStartMs())
    }

    override fun setRange(range: Range<Float>) {
        this.range = range
        player?.let { if (it.currentPosition !in rangeStartMs()..rangeEndMs()) it.seekTo(rangeStartMs()) }
    }

    override fun start() {
        val exoPlayer = player ?: return
        exoPlayer.playWhenReady = true
        handler.removeCallbacks(poll)
        handler.post(poll)
    }

    override fun isPlaying(): Boolean = player?.playWhenReady == true

    override fun pause() {
        player?.playWhenReady = false
        handler.removeCallbacks(poll)
    }

    /**
     * @param progressPos the position in percent of the source
     */
    override fun seekTo(progressPos: Int) {
        player?.seekTo((sourceDurationMs * progressPos / 100f).toLong())
    }

    override fun setVolume(volume: Float) {
        this.volume = volume
        player?.let { applyVolume(it.currentPosition) }
    }

    /**
     * @param frequency report every that many polls (one poll each [POLL_INTERVAL_MS])
     */
    override fun requestCurrentPositionUpdates(frequency: Long, tick: (Long) -> Unit) {
        tickEvery = frequency.coerceAtLeast(1)
        this.tick = tick
    }

    override fun removeCurrentPositionUpdates() {
        tick = null
    }

    override fun applyFade(fadeEffect: FadeEffect) {
        this.fadeEffect = fadeEffect
        player?.let { applyVolume(it.currentPosition) }
    }

    override fun release() {
        handler.removeCallbacks(poll)
        player?.release()
        player = null
    }

    private fun percentOf(ms: Long): Float = if (sourceDurationMs > 0) ms * 100f / sourceDurationMs else 0f

    private fun rangeStartMs(): Long = (sourceDurationMs * range.lower / 100f).toLong()

    private fun rangeEndMs(): Long = (sourceDurationMs * range.upper / 100f).toLong()

    /**
     * The clip's volume, scaled down linearly inside the fade-in at the range's start and the
     * fade-out at its end.
     */
    private fun applyVolume(positionMs: Long) {
        val fromStart = positionMs - rangeStartMs()
        val toEnd = rangeEndMs() - positionMs
        var factor = 1f
        if (fadeEffect.fadeInDurationMs > 0 && fromStart < fadeEffect.fadeInDurationMs) {
            factor = minOf(factor, fromStart.coerceAtLeast(0).toFloat() / fadeEffect.fadeInDurationMs)
        }
        if (fadeEffect.fadeOutDurationMs > 0 && toEnd < fadeEffect.fadeOutDurationMs) {
            factor = minOf(factor, toEnd.coerceAtLeast(0).toFloat() / fadeEffect.fadeOutDurationMs)
        }
        player?.volume = volume * factor
    }

    private companion object {
        const val POLL_INTERVAL_MS = 30L
    }
}
