/*
 * Plays an ordered list of clipped video ranges through one ExoPlayer, drawing decoded frames into
 * an external GL texture through a SurfaceTexture and passing each frame, with per-media
 * DecodeParams, to a PlayerVideoFrameListener. init builds the texture, surface and player, and
 * putVideoRanges then installs the frame callback and the concatenated media source, so frames
 * only flow after both calls. Each frame callback also reapplies speed effects for the current
 * TimeBundle, while play, pause, seek, rewind and position updates are forwarded to a
 * MusicEffectChoreographer to keep music in step. Player states are mapped to PlayerState for the
 * wrapper listener, and an error triggers a single prepare() retry until READY is reached or the
 * ranges change.
 */
package com.fenriro.sdk.playback.internal.exoplayer

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import android.util.Size
import android.view.Surface
import com.fenriro.sdk.core.gl.BnBGLUtils
import com.fenriro.sdk.playback.PlayerState
import com.fenriro.sdk.playback.internal.PlayerAudioFrameListener
import com.fenriro.sdk.playback.internal.PlayerVideoFrameListener
import com.fenriro.sdk.playback.internal.PlayerWrapper
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.domain.calculateDuration
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.ve.ext.DurationHelper
import com.fenriro.sdk.ve.media.DecodeParams
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.video.VideoSize
import java.io.IOException
import kotlin.math.abs

/**
 * ExoPlayer based wrapper for video playback.
 */
internal class VideoExoPlayerWrapper(
    private val context: Context,
    private val durationHelper: DurationHelper
) : PlayerWrapper {

    /** Controls the buffering of the player */
    private val loadControl: DefaultLoadControl by lazy(LazyThreadSafetyMode.NONE) {
        val loadControlBuilder = DefaultLoadControl.Builder()
        // Keeps between 5 s and 10 s of media buffered, and needs 5 s buffered both to start
        // playback and to resume after a rebuffer.
        loadControlBuilder.setBufferDurationsMs(
            MIN_BUFFER_PLAYER_DURATION_MS,
            MAX_BUFFER_PLAYER_DURATION_MS,
            MIN_BUFFER_PLAYER_DURATION_MS,
            MIN_BUFFER_PLAYER_DURATION_MS
        )
        // Lets these time thresholds win over the byte-size limit, so buffering is not cut short
        // by size.
        loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true)

        loadControlBuilder.build()
    }

    private var listener: PlayerWrapper.Listener? = null
    private var videoPlayer: ExoPlayer? = null
    private var musicPlayer: MusicEffectChoreographer? = null

    private var videoRanges: MutableList<VideoRecordRange> = mutableListOf()

    private val musicEffects = mutableListOf<MusicEffect>()
    private var playerFrameListener: PlayerVideoFrameListener? = null

    private var surfaceTexture: SurfaceTexture? = null
    private var videoSurface: Surface? = null
    /**
     * Name of the external GL texture that frames are decoded into; 0 means none, and both init
     * and release delete the current one.
     */
    private var tex: Int = 0
    /**
     * Volume and play intent are kept here as well as on the player, so a player rebuilt by init
     * starts with the same values.
     */
    private var videoVolume: Float = 0f
    private var isVideoPlaying: Boolean = false
    /**
     * Set once prepare() has been retried after an error and cleared on READY, init or new ranges,
     * so a failing source is not retried in a loop.
     */
    private var isRecoveringFromError: Boolean = false

    private var currentWindow: Int = C.INDEX_UNSET
    /**
     * Buffer size for the SurfaceTexture and draw size for DecodeParams until setDrawSize replaces
     * it.
     */
    private var drawSize: Size = Size(720, 1280)

    /**
     * Cached per mediaId, so ranges cut from the same source share one DecodeParams, which is
     * updated in place when drawing inputs change.
     */
    private val decodeParamsMap = mutableMapOf<ParcelUuid, DecodeParams>()

    /** By the default normal speed: 1x. */
    private var playerSpeed: Float = 1.0f
    private var isSpeedEffectsEnabled: Boolean = true
    private var speedEffects: Iterable<SpeedTimedEffect> = emptyList()

    /**
     * Runs on the looper captured in putVideoRanges; updateTexImage latches the newest decoded
     * frame into tex and must run on the thread that owns that GL context.
     */
    private val onSurfaceFrameAvailable = SurfaceTexture.OnFrameAvailableListener { surfaceTexture ->
        surfaceTexture.updateTexImage()

        // getDecodeParams throws when no range matches the current item or no video format could
        // be read; the listener then receives a null frame instead of the exception.
        val frame = try {
            PlayerVideoFrameListener.Frame.Rgb(tex, getDecodeParams())
        } catch (e: RuntimeException) {
            Log.e(TAG, "Error while frame creation: ${e.message}")
            null
        }

        // Speed is rechecked on every frame, so a speed effect takes hold as soon as playback
        // enters its time span.
        applySpeed()
        playerFrameListener?.onVideoFrameReceived(frame)
    }

    private val playerListener = object : Player.Listener {

        override fun onPlaybackStateChanged(playbackState: Int) {

            // ENDED is only reached with repeat off, so the music is stopped together with the
            // video.
            if (playbackState == Player.STATE_ENDED) {
                musicPlayer?.videoHasStopped()
            }

            if (playbackState == Player.STATE_READY) {
                isRecoveringFromError = false
            }

            val state = when (playbackState) {
                // IDLE is not forwarded; pause() reports PlayerState.IDLE itself.
                Player.STATE_IDLE -> null
                Player.STATE_BUFFERING -> PlayerState.LOADING
                Player.STATE_ENDED -> PlayerState.FINISHED
                Player.STATE_READY -> PlayerState.PLAYING
                else -> PlayerState.LOADING
            }

            state?.let {
                listener?.onStateChanged(it)
            }
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // An automatic move onto item 0 can only be the loop wrapping from the last range, so
            // the music restarts from its beginning.
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION && newPosition.mediaItemIndex == 0) {
                musicPlayer?.restart()
            }
        }

        override fun onPlayerError(error: PlaybackException) {

            // Every error is reported, but prepare() is retried only once until the flag is
            // cleared again.
            listener?.onError(error.mapToPlaybackError())

            // After an error video player goes in the idle state. We need to manually call prepare() to exit from this state
            if (!isRecoveringFromError) {
                isRecoveringFromError = true
                videoPlayer?.prepare()
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            super.onVideoSizeChanged(videoSize)
        }
    }

    /**
     * Only video output is supported; passing an audio listener fails before any state is touched.
     */
    override fun init(videoListener: PlayerVideoFrameListener, audioListener: PlayerAudioFrameListener?) {

        if (audioListener != null) {
            throw IllegalArgumentException("Audio listener is not supported")
        }

        playerFrameListener = videoListener
        isRecoveringFromError = false

        // Frees everything from an earlier init so the method can be called again without leaking
        // the player, surface or texture.
        videoPlayer?.release()
        surfaceTexture?.release()
        videoSurface?.release()
        BnBGLUtils.deleteTextures(tex)

        tex = BnBGLUtils.createExternalTextureObject()

        surfaceTexture = SurfaceTexture(tex).apply {
            setDefaultBufferSize(drawSize.width, drawSize.height)
        }
        videoSurface = Surface(surfaceTexture)

        val trackSelector = DefaultTrackSelector(context, AdaptiveTrackSelection.Factory())

        val renderersFactory = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)

        videoPlayer = ExoPlayer.Builder(context, renderersFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .build().also {
                // The player is prepared without a media source; playback content arrives later
                // through putVideoRanges.
                it.prepare()
                it.repeatMode = Player.REPEAT_MODE_ALL
                it.setVideoSurface(videoSurface)
                it.volume = videoVolume
                it.addListener(playerListener)
                it.playWhenReady = isVideoPlaying
                // Forces position 0 even when this player replaces one that had been somewhere
                // else.
                it.seekTo(0L) // To force start position
            }
    }

    override fun setListener(listener: PlayerWrapper.Listener) {
        this.listener = listener
    }

    override fun putVideoRanges(videoRanges: List<VideoRecordRange>, seekPosition: TimeBundle?): List<LongRange> {
        // Reset speed to x1 before changing video ranges.
        playerSpeed = 1.0f
        // Speed effects from the old ranges no longer apply, so playback starts at x1 and
        // applySpeed picks up the new effect on the next frame.
        videoPlayer?.setPlaybackParameters(PlaybackParameters(playerSpeed))

        durationHelper.setVideoRanges(videoRanges)
        // Frames are delivered on the calling thread's looper; requireNotNull throws if that
        // thread has none.
        surfaceTexture?.setOnFrameAvailableListener(onSurfaceFrameAvailable, Handler(requireNotNull(Looper.myLooper())))

        this.videoRanges.clear()
        this.videoRanges.addAll(videoRanges)

        videoPlayer?.also { videoPlayer ->
            val resetPosition = getCurrentPlayerPosition() >= videoRanges.calculateDuration()
            videoPlayer.setMediaSource(prepareMediaSource(videoRanges), resetPosition)
            // A player left idle by a failed error recovery is prepared again with the new ranges.
            isRecoveringFromError = false
            videoPlayer.prepare()
            videoPlayer.playWhenReady = isVideoPlaying
        }
        // Music is only restarted when the video is really playing, not merely set to play when
        // ready.
        musicPlayer?.takeIf { videoPlayer?.isPlaying == true }?.videoHasStarted(getCurrentPlayerPosition())
        seekPosition?.let { seekTo(it) }

        // Returns each range's source interval, e.g. a range playing 1000..4000 ms gives
        // 1000..4000.
        return videoRanges.map { it.playFromMs..it.playToMs }
    }

    override fun setMusicEffects(effects: List<MusicEffect>) {
        musicEffects.clear()
        musicEffects.addAll(effects)

        // The choreographer is created on first use and later only reconfigured with the new list.
        if (musicPlayer == null) {
            musicPlayer = MusicEffectChoreographer(context).apply {
                setupWithMusicEffectList(musicEffects)
            }
        } else {
            musicPlayer?.setupWithMusicEffectList(musicEffects)
        }

        // An empty list or a paused video leaves the music idle until play() is called.
        if (musicEffects.isNotEmpty()) {
            if (isVideoPlaying)
                musicPlayer?.videoHasStarted(getCurrentPlayerPosition())
        }
    }

    override fun setVideoVolume(volumeVideo: Float) {
        // Values outside 0..1 are clamped, e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0.
        val volumeToSet = volumeVideo.coerceIn(minimumValue = .0f, maximumValue = 1.0f)
        videoPlayer?.volume = volumeToSet
        videoVolume = volumeToSet
    }

    /**
     * Update the list of available speed effects.
     *
     * Speed of the player defines as range of the list. Otherwise speed will reset to x1.
     */
    override fun setSpeed(speedEffects: Iterable<SpeedTimedEffect>) {
        this.speedEffects = speedEffects
        applySpeed()
    }

    override fun setSpeedEnabled(enabled: Boolean) {
        isSpeedEffectsEnabled = enabled
        applySpeed()
    }

    /**
     * When the item index is -1, as during re-initialization, no range matches and the time is
     * capped to 0; otherwise it is capped at the range's playToMs.
     */
    override val currentTimeBundle: TimeBundle? get() {
        return videoPlayer?.let { player ->
            val window = player.currentMediaItemIndex

            var absTime = player.currentPosition

            // Contained window id may be -1 during player re-initialization
            val currentVideoRecord = videoRanges.getOrNull(window)

            absTime = minOf(absTime, currentVideoRecord?.playToMs ?: 0L)

            TimeBundle(
                window = window,
                time = absTime.toInt()
            )
        }
    }

    override val currentVideoRecordRange: VideoRecordRange? get() {
        return videoPlayer
            ?.let { videoRanges.getOrNull(it.currentMediaItemIndex) }
    }

    /**
     * Only the position inside the current range goes to the music; totalPos is not used here.
     */
    override fun updatePlayerPosition(posInWindow: Int, totalPos: Int) {
        musicPlayer?.updatePlayerPosition(posInWindow)
        currentWindow = videoPlayer?.currentMediaItemIndex ?: 0
    }

    override fun play(isRepeat: Boolean) {
        videoPlayer?.also {
            // Repeat mode is set on every play call, so it follows the latest isRepeat value.
            it.repeatMode = if (isRepeat) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
            it.playWhenReady = true
            isVideoPlaying = true

            musicPlayer?.videoHasStarted(getCurrentPlayerPosition())
        }
    }

    /**
     * PlayerState.IDLE is only reported when a player exists, but the music is stopped either way.
     */
    override fun pause() {
        videoPlayer?.also {
            it.playWhenReady = false
            isVideoPlaying = false

            listener?.onStateChanged(PlayerState.IDLE)
        }

        musicPlayer?.videoHasStopped()
    }

    override fun rewind() {
        // Jumps to the start of the first range and restarts the music to match.
        videoPlayer?.seekTo(0, 0)
        musicPlayer?.restart()
    }

    override fun seekTo(timeBundle: TimeBundle) {
        videoPlayer?.seekTo(timeBundle.window, timeBundle.time.toLong())
        // The video seeks within a single range, while the music needs the position on the whole
        // timeline, derived from the bundle by durationHelper.
        musicPlayer?.seekTo(durationHelper.getPositionMsFromTimeBundle(timeBundle).toLong())
    }

    override val isPlaying: Boolean get() = videoPlayer?.isPlaying ?: false

    /**
     * Ended means the position on the whole timeline, taken from the current bundle, has reached
     * the total duration of all ranges.
     */
    override val isEnded: Boolean get() {
        return currentTimeBundle?.let { timeBundle ->
            val currentPosition = durationHelper.getTotalPositionFromWindowPosition(
                timeBundle.window, timeBundle.time
            )

            val totalDuration = durationHelper.getTotalDuration()
            currentPosition >= totalDuration
        } ?: false
    }

    override fun release(onReleased: () -> Unit) {
        videoPlayer?.release()
        // Configures the choreographer with an empty effect list, creating one if none exists yet.
        setMusicEffects(effects = emptyList())
        videoPlayer = null

        BnBGLUtils.deleteTextures(tex)
        tex = 0

        surfaceTexture?.release()
        surfaceTexture = null

        videoSurface?.release()
        videoSurface = null

        // The callback runs synchronously once all resources are freed.
        onReleased.invoke()
    }

    override fun setDrawSize(size: Size) {
        drawSize = size

        surfaceTexture?.setDefaultBufferSize(size.width, drawSize.height)
        // Rebuilds or updates DecodeParams for the current range so the next frame uses the new
        // size.
        calculateDecodeParams()
    }

    /**
     * Throws when no range matches the current item or when no params could be created for its
     * mediaId.
     */
    private fun getDecodeParams(): DecodeParams {
        val videoRecordRange = requireNotNull(currentVideoRecordRange)
        calculateDecodeParams()
        return decodeParamsMap.getValue(videoRecordRange.mediaId)
    }

    /**
     * Builds one clipped source per range, in list order, so item index i of the player matches
     * videoRanges[i].
     */
    private fun prepareMediaSource(videoRanges: List<VideoRecordRange>): MediaSource {
        val dataSourceFactory = DefaultMediaSourceFactory(context)

        // Atomic, so the ranges act as one unit for the player's shuffle and repeat-one modes.
        val mediaSources = ConcatenatingMediaSource(/* isAtomic */ true)
        videoRanges.forEach { timeRange ->
            val clippingConfiguration = MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(timeRange.playFromMs)
                .setEndPositionMs(timeRange.playToMs)
                .build()

            val mediaItem = MediaItem.Builder().setUri(timeRange.sourceUri)
                .setClippingConfiguration(clippingConfiguration)
                .build()

            mediaSources.addMediaSource(dataSourceFactory.createMediaSource(mediaItem))
        }

        return mediaSources
    }

    /**
     * Return current total position hold by player
     */
    private fun getCurrentPlayerPosition(): Long {
        // Sums the durations of the ranges before the current item and adds the position inside
        // it; with ranges of 3000 and 4000 ms, item 1 at 1500 ms gives 4500.
        return videoPlayer?.run {
            videoRanges.take(currentMediaItemIndex).calculateDuration() + currentPosition
        } ?: 0L
    }

    /**
     * Returns without doing anything when no range matches the current item or the source has no
     * readable video track.
     */
    private fun calculateDecodeParams() {
        val currentVideoRecordRange = currentVideoRecordRange ?: return
        val decodeParams = decodeParamsMap[currentVideoRecordRange.mediaId]
        // if decodeParams already created for media id, then update params
        if (decodeParams != null) {
            decodeParams.setDrawSize(drawSize)
            decodeParams.setDrawParams(currentVideoRecordRange.drawParams)
            // Rotation is reapplied on each update as well as on creation, so later changes to the
            // range are taken into account.
            decodeParams.applyExternalRotate(currentVideoRecordRange.rotation.angle)
        } else {
            // create new decode params for media id
            val mediaFormat = getMediaFormat(currentVideoRecordRange.sourceUri, context) ?: return
            val newDecodeParams = DecodeParams(mediaFormat, currentVideoRecordRange.drawParams, drawSize).apply {
                applyExternalRotate(currentVideoRecordRange.rotation.angle)
            }

            decodeParamsMap[currentVideoRecordRange.mediaId] = newDecodeParams
        }
    }

    /**
     * With effects disabled, speed falls back to x1, and the player is only touched if it was not
     * already at x1.
     */
    private fun applySpeed() {
        if (!isSpeedEffectsEnabled) {
            if (playerSpeed != 1.0f) {
                playerSpeed = 1.0f

                videoPlayer?.run {
                    setPlaybackParameters(PlaybackParameters(playerSpeed))
                }
            }

            return
        }

        // No time bundle means no player, so there is nothing to adjust.
        val currentTimeBundle = currentTimeBundle ?: return

        // Apply only if currently played effect differs from currently applied effect.
        var newSpeed = 1.0f
        speedEffects.forEach {
            // The default is x1 when no effect covers the position; when several effects match,
            // the last one in iteration order wins.
            if (it.isIncludesIn(currentTimeBundle)) newSpeed = it.speedValue
        }

        // Filter off continuous changes under 0.1 step.
        if (abs(newSpeed - playerSpeed) > 0.1f) {
            playerSpeed = newSpeed

            videoPlayer?.run {
                setPlaybackParameters(PlaybackParameters(playerSpeed))
            }
        }
    }

    /**
     * Reads container metadata only and returns the first track whose MIME type starts with
     * mimePrefix; both a missing track and an IOException give null.
     */
    private fun getMediaFormat(uri: Uri, context: Context, mimePrefix: String = "video/"): MediaFormat? {
        val extractor = MediaExtractor()
        return try {
            // Extract metadata from given uri.
            extractor.setDataSource(context, uri, null)
            // Use the first track whose mime type starts with the given prefix and skip all others.
            repeat(extractor.trackCount) { idx ->
                val trackFormat = extractor.getTrackFormat(idx)
                if (trackFormat.getString(MediaFormat.KEY_MIME).orEmpty()
                        .startsWith(mimePrefix)
                ) {
                    // The finally block still releases the extractor when the method returns from
                    // inside the loop.
                    return trackFormat
                }
            }

            // Not found required track data.
            null
        } catch (io: IOException) {
            null
        } finally {
            // Finally free media extractor.
            extractor.release()
        }
    }

    companion object {
        private const val TAG = "VideoExoPlayerWrapper"
        /**
         * Upper limit on buffered media, paired with the minimum below in loadControl.
         */
        private const val MAX_BUFFER_PLAYER_DURATION_MS = 10_000
        private const val MIN_BUFFER_PLAYER_DURATION_MS = 5_000
    }
}
