/*
 * Plays audio through one ExoPlayer, built on the first prepareTrack and reused after that. Each
 * player call is posted as a coroutine onto a main-thread scope by doInPlayerScope, so calls
 * return before their work runs and the work runs in the order it was posted. A separate IO job
 * polls about every 33 ms. When a playback range is set, it seeks back to the range start once the
 * position reaches the range end, and it sends the position to a listener on the main thread.
 * release cancels that job, frees the player and drops the scope; a later call recreates the
 * scope.
 */
package com.fenriro.sdk.veui.data

import android.content.Context
import android.net.Uri
import android.util.Log

import com.fenriro.sdk.core.data.AudioPlayer
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource

import kotlin.ranges.LongRange

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ExoAudioPlayer(private val context: Context) : AudioPlayer {

    companion object {
        private const val TAG = "ExoAudioPlayer"
        private const val POSITION_UPDATE_DELAY_MS = 33L // ~30 updates per second
    }

    private var player: ExoPlayer? = null
    private var playerScope: CoroutineScope? = MainScope()

    private var positionUpdateJob: Job? = null
    private var playbackRange: LongRange? = null

    /**
     * Built once without locking; it is read only inside actions posted to the main scope.
     * Constant-bitrate seeking lets seeks work in streams that carry no seek index.
     */
    private val extractorFactory by lazy(LazyThreadSafetyMode.NONE) {
        ProgressiveMediaSource.Factory(
            DefaultDataSource.Factory(context),
            DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)
        )
    }

    /**
     * Reflects playWhenReady, so it reads true once play is requested, even while buffering.
     */
    override val isPlaying: Boolean
        get() = player?.playWhenReady ?: false

    override fun prepareTrack(uri: Uri) {
        Log.d(TAG, "prepareTrack - ${uri.path}")
        doInPlayerScope {
            val mediaSource = extractorFactory.createMediaSource(MediaItem.fromUri(uri))
            // An existing player gets the new source with its position reset to zero; otherwise
            // the first call builds the player.
            player?.let {
                it.setMediaSource(mediaSource, true)
                it.seekTo(0)
                it.prepare()
            } ?: run {
                player = ExoPlayer.Builder(context).build().apply {
                    prepare()
                    setMediaSource(mediaSource, true)
                }
            }
        }
    }

    override fun reset(stop: Boolean) {
        Log.d(TAG, "reset(stop=$stop)")
        doInPlayerScope {
            player?.let {
                if (stop) {
                    it.stop()
                } else {
                    it.pause()
                }
                it.clearMediaItems()
            }
        }
        // Cleared at once on the calling thread, before the posted stop or pause runs, so the
        // polling job stops looping the range; the job itself keeps running.
        playbackRange = null
    }

    /**
     * Plays a track in the audio player
     * @param isRepeat - true to replay the track in a loop
     */
    override fun play(isRepeat: Boolean, fromMs: Long) {
        Log.d(TAG, "play")
        doInPlayerScope {
            player?.apply {
                repeatMode = if (isRepeat) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
                seekTo(fromMs)
                play()
            }
        }
    }

    override fun playRangeInLoop(fromMs: Long, toMs: Long) {
        Log.d(TAG, "play")

        // A toMs of zero or less keeps any earlier range. For example, (2000, 5000) sets
        // 2000..5000, while (2000, 0) leaves the previous range in place. The looping comes from
        // polling, not from repeatMode.
        if (toMs > 0L) {
            playbackRange = fromMs..toMs
        }

        doInPlayerScope {
            player?.apply {
                seekTo(fromMs)
                play()
            }
        }

        // Reuses a running job, such as one started by setPositionUpdateListener, instead of
        // restarting it.
        if (positionUpdateJob?.isActive != true) {
            startUpdateJob()
        }
    }

    override fun pause() {
        Log.d(TAG, "pause")
        doInPlayerScope {
            player?.pause()
        }
    }

    override fun repeat(flag: Boolean) {
        doInPlayerScope {
            player?.repeatMode = if (flag) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        }
    }

    override fun seekTo(positionMs: Long) {
        doInPlayerScope {
            player?.seekTo(positionMs)
        }
    }

    override fun setSpeed(speed: Float) {
        doInPlayerScope {
            player?.setPlaybackParameters(PlaybackParameters(speed))
        }
    }

    /**
     * Read on the calling thread without posting; a newly built or stopped player reports
     * STATE_IDLE and so has no track.
     */
    override fun hasTrack(): Boolean = player?.run { playbackState != Player.STATE_IDLE } ?: false

    /**
     * The method must be called when the sound player is not required
     */
    override fun release() {
        Log.d(TAG, "release")
        doInPlayerScope {
            // Runs as a posted action, so player calls queued before release still run first.
            removePositionUpdateListener()
            positionUpdateJob?.cancel()
            positionUpdateJob = null
            player?.release()
            player = null
            playerScope?.cancel()
            playerScope = null
        }
    }

    private var positionUpdateListener: ((currentPosition: Long) -> Unit)? = null
    /**
     * Always cancels and restarts the polling job.
     */
    override fun setPositionUpdateListener(listener: ((currentPosition: Long) -> Unit)) {
        positionUpdateListener = listener
        startUpdateJob()
    }

    override fun removePositionUpdateListener() {
        positionUpdateListener = null
    }

    private fun startUpdateJob() {
        positionUpdateJob?.cancel()
        // Each job gets its own IO scope rather than playerScope, so cancelling playerScope does
        // not stop it; release cancels it explicitly.
        positionUpdateJob = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) {
            while (isActive) {
                // Loops playback inside the range and reports the current position
                doInPlayerScope {
                    player?.let { player ->
                        playbackRange?.let { range ->
                            if (player.currentPosition >= range.last) {
                                player.seekTo(range.first)
                            }
                        }
                        positionUpdateListener?.let { onUpdate ->
                            launch(Dispatchers.Main) {
                                onUpdate.invoke(player.currentPosition)
                            }
                        }
                    }
                }
                delay(POSITION_UPDATE_DELAY_MS)
            }
        }
        positionUpdateJob?.start()
    }

    private fun doInPlayerScope(action: () -> Unit) {
        // Rebuilds the scope after release, so calls made later still run instead of being
        // dropped.
        if (playerScope == null) {
            playerScope = MainScope()
        }
        playerScope?.launch {
            action()
        }
    }
}
