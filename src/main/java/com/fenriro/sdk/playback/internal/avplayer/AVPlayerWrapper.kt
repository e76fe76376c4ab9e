/*
 * Plays a sequence of video ranges in step with their own audio and with separate music effects. A
 * video player and a music player share one audio-to-video sync object. The sync reports state
 * changes back here, and when it restarts, the music player is re-seeked. init must run before any
 * method that reaches the players, since both are held by Delegates.notNull and throw if read
 * earlier. Putting ranges recomputes per-range durations, rebuilds the video audio sources and
 * re-seeks both players. Speed effects are pushed to music, sync and video, and the video speed is
 * recomputed on each decoded frame.
 */
package com.fenriro.sdk.playback.internal.avplayer

import android.content.Context
import android.util.Size

import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.core.ext.micro2milli
import com.fenriro.sdk.playback.PlaybackError
import com.fenriro.sdk.playback.PlayerState
import com.fenriro.sdk.playback.internal.PlayerAudioFrameListener
import com.fenriro.sdk.playback.internal.PlayerVideoFrameListener
import com.fenriro.sdk.playback.internal.PlayerWrapper
import com.fenriro.sdk.playback.internal.avplayer.audio.AVPlayerAudioOutputProvider
import com.fenriro.sdk.playback.internal.avplayer.audio.AVPlayerMusic
import com.fenriro.sdk.playback.internal.avplayer.sync.AVPlayerAudioToVideoSync
import com.fenriro.sdk.playback.internal.avplayer.sync.AVPlayerSync
import com.fenriro.sdk.playback.internal.avplayer.video.AVPlayerVideo
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.ve.media.VideoDecoderFactory
import com.fenriro.sdk.ve.processing.MediaPositionExtractor
import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates
import kotlin.ranges.LongRange

internal class AVPlayerWrapper(
    private val context: Context,
    private val videoDecoderFactory: VideoDecoderFactory,
    private val audioOutputProvider: AVPlayerAudioOutputProvider
) : PlayerWrapper {
    /**
     * Assigned only in init; reading this or musicPlayer earlier, including from the sync's
     * onRestarted, throws IllegalStateException.
     */
    private var videoPlayer: AVPlayerVideo by Delegates.notNull()
    private var musicPlayer: AVPlayerMusic by Delegates.notNull()
    private val durationHelper = RangeDurationHelper(context)
    /**
     * The sync records each state in currentPlayerState, which isEnded reads, and forwards it to
     * the outer listener.
     */
    private val sync = AVPlayerAudioToVideoSync(
        listener = object : AVPlayerSync.Listener {

            override fun onPlayerStateChanged(state: PlayerState) {
                currentPlayerState = state
                listener?.onStateChanged(state)
            }

            override fun onRestarted() {
                musicPlayer.seekTo()
            }
        },
        durationHelper = durationHelper
    )

    private var currentPlayerState = PlayerState.IDLE

    private var listener: PlayerWrapper.Listener? = null
    private var frameListener: PlayerVideoFrameListener? = null
    private var audioListener: PlayerAudioFrameListener? = null

    var videoRanges: List<VideoRecordRange> = emptyList()
        private set
    /**
     * Audio of each video range, rebuilt on each accepted putVideoRanges and merged ahead of
     * musicEffects into the music player's source list.
     */
    private var videoAudios: List<AVPlayerMusic.AudioSource> = emptyList()
    private var musicEffects: List<AVPlayerMusic.AudioSource> = emptyList()
    private var videoVolume: Float = 1f
    /**
     * Used when init creates the video player; setDrawSize replaces it afterwards.
     */
    private var drawSize = Size(720, 1280)
    override fun init(
        videoListener: PlayerVideoFrameListener,
        audioListener: PlayerAudioFrameListener?
    ) {
        frameListener = videoListener
        this.audioListener = audioListener
        // Both players get the same sync instance, which keeps video and audio positions aligned.
        musicPlayer = AVPlayerMusic(context, audioListener, sync, audioOutputProvider)
        videoPlayer = AVPlayerVideo(
            context,
            internalFrameListener,
            drawSize,
            videoDecoderFactory,
            sync
        ).apply {
            repeat = true
            listener = videoPlayerListener
            // The new video player starts in the current play/pause state.
            isPlaying = isMediaPlaying
        }
    }

    override fun setListener(listener: PlayerWrapper.Listener) {
        this.listener = listener
    }

    override fun setDrawSize(size: Size) {
        if (drawSize == size) return
        drawSize = size
        videoPlayer.drawSize = size
    }

    override fun putVideoRanges(
        videoRanges: List<VideoRecordRange>,
        seekPosition: TimeBundle?
    ): List<LongRange> {
        val newRanges = videoRanges.map { it.copy() }
        // When the video player reports that the ranges need not be set, nothing is reset and the
        // durations already held are returned.
        if (!videoPlayer.shouldSetRanges(newRanges)) return getResultRangeDurations()

        this.videoRanges = newRanges

        // durationHelper must hold the new ranges before getVideoAudioSources, which reads each
        // range's position from it by index.
        durationHelper.videoRanges = newRanges
        sync.resetVideo()
        videoAudios = getVideoAudioSources(context, newRanges)
        updateMusicPlayerSources()

        musicPlayer.seekTo()

        // The caller's time is relative to the range's start, so playFromMs is added. For example,
        // window 1, time 500 and playFromMs 2000 give 2500. An unknown window adds 0.
        val newSeekPosition = seekPosition?.let {
            val videoRecordRange = newRanges.getOrNull(it.window)
            val ms = videoRecordRange?.playFromMs ?: 0L
            it.copy(time = it.time + ms.toInt())
        }
        videoPlayer.setVideoRanges(newRanges, newSeekPosition)
        videoPlayer.isPlaying = isMediaPlaying
        musicPlayer.isPlaying = isMediaPlaying

        return getResultRangeDurations()
    }

    override fun setMusicEffects(effects: List<MusicEffect>) {
        // Replaces all music effects; the video audio list is left as it is.
        musicEffects = effects.map {
            AVPlayerMusic.AudioSource.createFrom(it)
        }
        updateMusicPlayerSources()
    }

    override fun setVideoVolume(volumeVideo: Float) {
        if (videoVolume == volumeVideo) return
        videoVolume = volumeVideo

        // Rewrites the volume on the existing video audio sources; sources built later take
        // videoVolume directly.
        videoAudios = videoAudios.map {
            it.copy(volume = videoVolume)
        }
        updateMusicPlayerSources()
    }

    private var isSpeedEffectsEnabled = true

    private var speedEffects: Iterable<SpeedTimedEffect> = emptyList()

    override fun setSpeed(speedEffects: Iterable<SpeedTimedEffect>) {
        // Stored as a list because updateVideoSpeed walks it again on every frame.
        this.speedEffects = speedEffects.toList()
        updateMusicSpeed()
        updateSyncSpeed()
        updateVideoSpeed()
    }

    override fun setSpeedEnabled(enabled: Boolean) {
        isSpeedEffectsEnabled = enabled
        updateMusicSpeed()
        updateSyncSpeed()
        updateVideoSpeed()
    }

    override val isPlaying: Boolean
        get() = isMediaPlaying

    override val isEnded: Boolean
        get() = currentPlayerState == PlayerState.FINISHED

    override val currentTimeBundle: TimeBundle
        get() = TimeBundle(sync.currentWindow, sync.currentPositionMs)

    override val currentVideoRecordRange: VideoRecordRange?
        get() = videoRanges.getOrNull(sync.currentWindow)

    private fun updateVideoSpeed() {
        if (!isSpeedEffectsEnabled) {
            videoPlayer.speed = 1f
        } else {
            val timeBundle = currentTimeBundle
            // The last matching effect wins
            val speed = speedEffects.lastOrNull {
                it.isIncludesIn(timeBundle)
            }?.speedValue ?: 1f
            videoPlayer.speed = speed
        }
    }

    private fun updateSyncSpeed() {
        // When speed is disabled, an empty list is passed, so sync and music run at normal speed
        // to match video speed 1.
        sync.setSpeedEffects(if (isSpeedEffectsEnabled) this.speedEffects else emptyList())
    }

    private fun updateMusicSpeed() {
        musicPlayer.setSpeedEffects(if (isSpeedEffectsEnabled) this.speedEffects else emptyList())
    }

    private fun updateMusicPlayerSources() {
        // Video audio comes first in the combined list, followed by the music effects.
        musicPlayer.audios = videoAudios + musicEffects
    }

    override fun play(isRepeat: Boolean) {
        // Does nothing while already playing, so the repeat flag is not changed in that case.
        if (isMediaPlaying) return
        isMediaPlaying = true
        videoPlayer.repeat = isRepeat
        musicPlayer.isPlaying = isMediaPlaying
        videoPlayer.isPlaying = isMediaPlaying
    }

    override fun pause() {
        if (!isMediaPlaying) return
        isMediaPlaying = false
        videoPlayer.isPlaying = isMediaPlaying
        musicPlayer.isPlaying = isMediaPlaying
    }


    override fun rewind() {
        seekTo(TimeBundle(0, 0))
    }

    override fun seekTo(timeBundle: TimeBundle) {
        // With no ranges the seek is ignored. Otherwise timeBundle.window must be a valid index,
        // or videoRanges[window] throws.
        if (videoRanges.isEmpty()) return
        // Both players are stopped while the sync and positions are reset, then resumed, so
        // neither runs during the seek.
        if (isMediaPlaying) {
            videoPlayer.isPlaying = false
            musicPlayer.isPlaying = false
        }
        sync.resetVideo()
        musicPlayer.seekTo()
        videoPlayer.seekTo(
            window = timeBundle.window,
            positionInWindowMs = timeBundle.time + videoRanges[timeBundle.window].playFromMs
        )
        if (isMediaPlaying) {
            musicPlayer.isPlaying = true
            videoPlayer.isPlaying = true
        }
    }

    override fun release(onReleased: () -> Unit) {
        // Stops playback before releasing; only the video player receives onReleased.
        pause()
        musicPlayer.release()
        videoPlayer.release(onReleased)
    }

    /**
     * Single play flag. play and pause toggle it, and putVideoRanges and seekTo re-apply it to
     * both players.
     */
    private var isMediaPlaying = false

    /**
     * Builds one audio source per range whose media could be read. Each source is placed on the
     * timeline after the full lengths of the ranges before it.
     */
    private fun getVideoAudioSources(
        context: Context,
        videos: List<VideoRecordRange>,
    ) = mutableListOf<AVPlayerMusic.AudioSource>().apply {
        // Running timeline offset in milliseconds where the current range begins.
        var musicPlayerStartMs = 0L
        videos.forEachIndexed { index, videoRecordRange ->
            val videoPosition = durationHelper.getPosition(index)
            val startPositionUs = videoPosition.startUs
            val endPositionUs = videoPosition.endUs
            val source = runCatching {
                val mediaPositionExtractor =
                    MediaPositionExtractor(
                        context,
                        videoRecordRange.sourceUri,
                        false
                    )
                try {
                // The start is the later of the range start and the extractor's start position.
                // For example, a range of 1,000,000 to 5,000,000 us with a reported start of
                // 1,200,000 begins at 1,200,000 us, which is shifted 200 ms on the timeline.
                val actualStartTimeUs = max(
                    startPositionUs,
                    mediaPositionExtractor.extractStartPositionMicroSec(Long.MIN_VALUE)
                )

                // Despite its name, this holds a duration. In the example above, with an end of at
                // least 5,000,000 it is 3,800,000 us, or 3800 ms.
                val actualEndTimeUs = min(
                    endPositionUs,
                    mediaPositionExtractor.extractEndPositionMicroSec(Long.MAX_VALUE)
                ) - actualStartTimeUs


                AVPlayerMusic.AudioSource(
                    uuid = videoRecordRange.mediaId,
                    playUri = videoRecordRange.sourceUri,
                    startOnSourceMs = actualStartTimeUs.micro2milli(),
                    effectDurationMs = actualEndTimeUs.micro2milli(),
                    startOnTimelineMs = musicPlayerStartMs + (actualStartTimeUs - startPositionUs).micro2milli(),
                    volume = videoVolume,
                    fadeEffect = FadeEffect.EMPTY,
                    isSpeedAffected = true
                )
                } finally {
                    // The extractor is closed whether or not the source is built.
                    mediaPositionExtractor.close()
                }
            }.getOrNull()
            // The timeline advances by the range's full length, even when its audio was trimmed or
            // dropped.
            musicPlayerStartMs += (endPositionUs - startPositionUs).micro2milli()
            source?.apply(::add)
        }
    }


    private val internalFrameListener = object : PlayerVideoFrameListener {
        override fun onBeginVideoFrameReceive() {
            frameListener?.onBeginVideoFrameReceive()
        }

        override fun onVideoFrameReceived(frame: PlayerVideoFrameListener.Frame?) {
            // Speed is recomputed before each frame is forwarded, so changes between effects take
            // hold during playback.
            updateVideoSpeed()
            frameListener?.onVideoFrameReceived(frame)
        }
    }

    /**
     * Converts each range position from microseconds to an inclusive millisecond range.
     */
    private fun getResultRangeDurations(): List<LongRange> {
        return durationHelper.videoPositions.map {
            (it.startUs.micro2milli()..it.endUs.micro2milli())
        }
    }

    private val videoPlayerListener = object :
        AVPlayerVideo.Listener {

        // Video errors are only passed on to the outer listener; the player state is not changed
        // here.
        override fun onError(error: PlaybackError) {
            listener?.onError(error)
        }
    }
}
