/*
 * Plays a picture-in-picture video on its own worker thread and hands its latest frame to a
 * renderer as a GL texture, with its audio passed to an encoder. The player's video callbacks draw
 * each decoded frame into a RenderBuffer in an EGL context shared with the caller's context. The
 * renderer reads that buffer between update and onUpdateFinished, and a one-permit semaphore keeps
 * drawing and reading apart. Audio frames are posted to a Handler made in init, cached until a
 * sender is given, then retimed against the player time of the first video frame. SourceHandler is
 * the public facade: most calls become messages to the worker thread, and a few read the source
 * directly.
 */
package com.fenriro.sdk.playback.pip

import android.content.Context
import android.opengl.GLES20
import android.os.Handler
import android.os.Message
import android.util.Log
import android.util.Size
import com.fenriro.sdk.core.domain.Rational
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.encoding.AudioDataSender
import com.fenriro.sdk.core.encoding.AudioEncodeSourceParams
import com.fenriro.sdk.core.ext.CoreTimeUtils
import com.fenriro.sdk.core.gl.BnBGLUtils
import com.fenriro.sdk.core.gl.EglCore
import com.fenriro.sdk.core.gl.EglSurfaceBase
import com.fenriro.sdk.core.gl.OffscreenSurface
import com.fenriro.sdk.core.gl.RenderBuffer
import com.fenriro.sdk.core.gl.draw.GLDrawTextureRGB
import com.fenriro.sdk.core.gl.draw.GLDrawTextureYUV
import com.fenriro.sdk.core.media.AudioSamplesHolder
import com.fenriro.sdk.core.media.RecordingParams
import com.fenriro.sdk.core.media.SimpleAudioSamplesHolder
import com.fenriro.sdk.core.pip.PictureInPictureDrawData
import com.fenriro.sdk.core.pip.PictureInPictureSource
import com.fenriro.sdk.core.pip.PictureInPictureSourceParams
import com.fenriro.sdk.core.pip.params.PiPParamsSourceType
import com.fenriro.sdk.core.threads.BaseWorkThread
import com.fenriro.sdk.core.threads.WeakHandler
import com.fenriro.sdk.playback.internal.PlayerAudioFrameListener
import com.fenriro.sdk.playback.internal.PlayerVideoFrameListener
import com.fenriro.sdk.playback.internal.avplayer.AVPlayerFactory
import com.fenriro.sdk.playback.internal.avplayer.AVPlayerWrapper
import com.fenriro.sdk.playback.internal.avplayer.audio.AVPlayerAudioOutputType
import com.fenriro.sdk.ve.data.VideoBackgroundType
import com.fenriro.sdk.ve.data.VideoDrawParams
import com.fenriro.sdk.ve.data.VideoScaleType
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.processing.MediaPositionExtractor
import java.nio.ByteBuffer
import java.util.LinkedList
import java.util.concurrent.Semaphore
import kotlin.properties.Delegates

/**
 * Worker thread that owns the player and an offscreen EGL context; its handler, SourceHandler,
 * receives the posted commands.
 */
internal class AVPlayerPiPSource(
    private val context: Context,
    playerAudioOutputType: AVPlayerAudioOutputType,
    private val shared: EglCore
) : BaseWorkThread<SourceHandler>("AVPlayerPiPSource") {

    private val player = AVPlayerFactory(context, playerAudioOutputType).providePlayerWrapper()

    /**
     * The drawers and the target buffer are created on the first frame that needs them and
     * released in postRunClear.
     */
    private var external: GLDrawTextureRGB? = null
    private var frame: RenderBuffer? = null
    private var yuv: GLDrawTextureYUV? = null

    /**
     * The video callback holds the permit from onBeginVideoFrameReceive until the frame is drawn,
     * and the consumer holds it from update until onUpdateFinished, so a frame is never redrawn
     * while it is being read.
     */
    private val mutex = Semaphore(1)

    /**
     * Volatile because SourceHandler.isReadyToPlay reads it from the caller's thread while the
     * worker and the player callbacks write it.
     */
    @Volatile
    var isReadyToPlay: Boolean = false

    private val videoFrameListener = object : PlayerVideoFrameListener {
        override fun onBeginVideoFrameReceive() {
            mutex.acquire()
        }

        override fun onVideoFrameReceived(frame: PlayerVideoFrameListener.Frame?) {
            // Even an empty frame must return the permit taken in onBeginVideoFrameReceive, or
            // update would block forever.
            if (frame == null) {
                mutex.release()
                return
            }

            // The first drawn frame anchors audio at the player's current time: 2500 ms becomes
            // 2500/1000 s. The offset is reset to negative so the next sendAudio recomputes it,
            // and any audio cached before this point goes out if a sender is set.
            if (!isReadyToPlay) {
                isReadyToPlay = true
                audioStartOffsetSec = Rational(player.currentTimeBundle.time.toLong(), 1000)
                audioOffsetSec = Rational(-1)
                audioSender?.let { sender ->
                    cachedAudioFrames.forEach { sendAudio(sender, it) }
                    cachedAudioFrames.clear()
                }
            }

            player.setDrawSize(frame.params.rotatedDisplaySize)
            // The buffer follows the rotated display size, so a turn from 1920x1080 to 1080x1920
            // reallocates it.
            initFrameBufferIfNeeded(frame.params.rotatedDisplaySize)

            drawFrame(frame)

            mutex.release()
        }

        private fun initFrameBufferIfNeeded(size: Size) {
            val currentFrame = frame
            // Same size means the existing buffer and its texture id are kept; otherwise the old
            // one is released before a new one replaces it.
            if (currentFrame != null
                && currentFrame.width == size.width
                && currentFrame.height == size.height
            ) {
                return
            }
            frame?.release()
            frame = RenderBuffer.prepareFrameBuffer(size)
            BnBGLUtils.bindFrameBuffer(size, requireNotNull(frame))
        }

        private fun drawFrame(frame: PlayerVideoFrameListener.Frame) {
            when (frame) {
                is PlayerVideoFrameListener.Frame.Rgb -> {
                    // Each frame kind gets its own drawer, made once and reused; RGB frames draw
                    // one texture, and YUV frames draw their plane textures using the frame's
                    // color format.
                    val drawer = external ?: GLDrawTextureRGB(true).also {
                        external = it
                    }
                    drawer?.draw(
                        true,
                        frame.tex,
                        frame.params.vertexMatrix,
                        frame.params.textureMatrix
                    )
                }

                is PlayerVideoFrameListener.Frame.Yuv -> {
                    val drawer = yuv ?: GLDrawTextureYUV().also { yuv = it }
                    drawer?.draw(
                        frame.params.colorFormat,
                        false,
                        frame.textures,
                        frame.params.vertexMatrix,
                        frame.params.textureMatrix
                    )
                }
            }
        }
    }

    /**
     * Its id tags every buffer passed to the sender, so the encoder can tell this stream apart.
     */
    val audioEncodeParams = AudioEncodeSourceParams.BufferAudio()
    private var audioSender: AudioDataSender? = null
    /**
     * Caller's timebase in seconds, set by play; retimed frames are placed relative to it.
     */
    private var audioTimebaseSec = Rational()
    /**
     * Player time that maps to audioTimebaseSec; computed from the first frame that sendAudio
     * handles after the anchor is set.
     */
    private var audioOffsetSec = Rational(-1) // Negative until the offset is computed
    /**
     * Player time of the first drawn video frame, in seconds.
     */
    private var audioStartOffsetSec = Rational(0)

    /**
     * Holds audio that arrives before a sender exists; these frames are sent later by play or the
     * first video frame, or released on flush.
     */
    private val cachedAudioFrames = LinkedList<AudioSamplesHolder>()

    /**
     * False after play is given a null sender; incoming audio is then released at once instead of
     * cached.
     */
    private var shouldSendAudioFrames = true

    /**
     * Set in init; because the listener posts every audio event to it, cache and sender logic run
     * on the thread that ran init.
     */
    private var audioHandler: Handler by Delegates.notNull()
    private val audioFrameListener = object : PlayerAudioFrameListener {

        override fun onAudioFrameReceived(frame: AudioSamplesHolder) {
            audioHandler.sendMessage(Message.obtain(audioHandler, MSG_AUDIO_FRAME, frame))
        }

        override fun flush() {
            audioHandler.sendMessage(Message.obtain(audioHandler, MSG_AUDIO_FLUSH))
        }
    }

    private var eglCore: EglCore by Delegates.notNull()
    private var surface: EglSurfaceBase by Delegates.notNull()

    override fun constructHandler(): SourceHandler = SourceHandler(this)

    /**
     * The context shares the caller's EGL context, so the RenderBuffer texture can be drawn there;
     * the 64x64 offscreen surface exists only to make this context current.
     */
    override fun preRunInit() {
        eglCore = EglCore(shared.eglContext, 2)
        surface = OffscreenSurface(eglCore, 64, 64)
        surface.makeCurrent()

        GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDisable(GLES20.GL_BLEND)
        BnBGLUtils.setupBlend()
    }

    /**
     * Drawers and the buffer are released before the context they were created in.
     */
    override fun postRunClear() {
        external?.release()
        frame?.release()
        yuv?.release()
        eglCore.release()
        surface.release()
    }

    /**
     * Runs on the worker thread via MSG_INIT, so the Handler below is bound to that thread's
     * looper. It must be set before player.init, since the audio listener posts to it.
     */
    fun init() {
        audioHandler = Handler { msg ->
            when (msg.what) {
                MSG_AUDIO_FRAME -> {
                    val holder = msg.obj as AudioSamplesHolder
                    val audioSender = audioSender
                    when {
                        // Don't output audio
                        !shouldSendAudioFrames -> holder.release()
                        // Cache with sending on player is ready
                        audioSender == null -> cachedAudioFrames.add(holder)
                        else -> sendAudio(audioSender, holder)
                    }
                }

                // A flush drops only frames still waiting in the cache; frames already sent are
                // unaffected.
                MSG_AUDIO_FLUSH -> cachedAudioFrames.forEach { it.release() }.also {
                    cachedAudioFrames.clear()
                }
            }
            true
        }
        player.init(videoFrameListener, audioFrameListener)
    }

    val type: PiPParamsSourceType get() = PiPParamsSourceType.EXTRA

    /**
     * Only the first entry is used. Its end position in microseconds becomes the range duration in
     * ms, for example 12345678 µs gives 12345 ms. An empty list clears the ranges, after which
     * isReady is false and play and seekTo do nothing.
     */
    fun input(files: List<PictureInPictureSourceParams>) {
        if (files.isEmpty()) {
            player.putVideoRanges(emptyList())
        } else {
            val (uri, volume) = files.first()
            Log.d("AudioPreProcessor", "Input volume = $volume, uri = $uri")
            val endTime = MediaPositionExtractor(context, uri, true)
                .use { it.extractEndPositionMicroSec(Long.MAX_VALUE) }

            val backgroundType = VideoSourceType.GALLERY

            player.putVideoRanges(
                listOf(
                    VideoRecordRange(
                        durationMs = endTime / 1000,
                        speed = 1f,
                        sourceUri = files.first().uri,
                        drawParams = VideoDrawParams(
                            scaleType = VideoScaleType.CenterInside(VideoBackgroundType.Black)
                        ),
                        type = backgroundType,
                        pipApplied = false
                    )
                )
            )

            player.setVideoVolume(volume)
        }
    }

    fun prepareToPlay() {
        if (!isReady(player)) {
            // If player don't have video ranges
            // we pretend like it is ready to draw
            isReadyToPlay = true
        } else {
            isReadyToPlay = false
            player.play(false)
        }
    }

    /**
     * The timebase is timeBaseNs over CoreTimeUtils.second2nano(1.0). If a frame was already
     * drawn, the anchor exists and the cache is sent now, or released for a null sender; otherwise
     * the cache waits for the first video frame. The sender is stored only after the cache is
     * flushed.
     */
    fun play(audioDataSender: AudioDataSender?, timeBaseNs: Long) {
        if (!isReady(player)) return
        shouldSendAudioFrames = audioDataSender != null
        audioTimebaseSec = Rational(timeBaseNs, CoreTimeUtils.second2nano(1.0))
        if (isReadyToPlay) {
            cachedAudioFrames.forEach {
                when (audioDataSender) {
                    null -> it.release()
                    else -> sendAudio(audioDataSender, it)
                }
            }
            cachedAudioFrames.clear()
        }
        audioSender = audioDataSender
    }

    /**
     * With the sender cleared, later audio is cached again rather than sent, unless the last play
     * had a null sender.
     */
    fun stopPlayback() {
        player.pause()
        audioSender = null
    }

    /**
     * The permit is kept even when null is returned, so every update must be followed by
     * onUpdateFinished.
     */
    fun update(): PictureInPictureDrawData? {
        mutex.acquire()

        val buffer = frame ?: return null
        return PictureInPictureDrawData(
            buffer.textureId,
            false,
            false,
            BnBGLUtils.getIdentityMatrix(),
            buffer.width,
            buffer.height
        )
    }

    fun onUpdateFinished() {
        mutex.release()
    }

    fun seekTo(positionMs: Long) {
        if (!isReady(player)) return
        player.seekTo(TimeBundle(0, positionMs.toInt()))
    }

    /**
     * onReleased is handed to the player; SourceHandler uses it to stop the worker loop.
     */
    fun release(onReleased: () -> Unit) {
        player.release(onReleased)
    }

    private fun isReady(wrapper: AVPlayerWrapper) = wrapper.videoRanges.isNotEmpty()

    /**
     * The first branch handles a frame starting at or before the anchor. With, say, 1000 bytes per
     * second and 4-byte samples, a frame 0.0105 s early skips 10 bytes rounded down to 8, and the
     * rest is sent stamped at the timebase. The offset becomes the frame time plus 0.008 s, so
     * later frames follow from there. A frame wholly before the anchor is released.
     */
    private fun sendAudio(sender: AudioDataSender, frame: AudioSamplesHolder) {
        when {
            frame.timestampSec <= audioStartOffsetSec -> {
                // Calculate delta from frame start
                val deltaBeforeStart = audioStartOffsetSec - frame.timestampSec
                val bytesCount =
                    (deltaBeforeStart * Rational(RecordingParams.getOneSecondsBytes().toLong())).toInt()
                val trimmedBytesCount =
                    bytesCount - bytesCount % RecordingParams.getAudioSampleSize()
                if (trimmedBytesCount < frame.buffer.limit()) {
                    audioOffsetSec =
                        audioStartOffsetSec - deltaBeforeStart + Rational(
                            trimmedBytesCount.toLong(),
                            RecordingParams.getOneSecondsBytes().toLong()
                        )

                    frame.buffer.position(trimmedBytesCount)
                    sender.sendAudioData(
                        audioEncodeParams.id,
                        frame.createCopy(
                            audioTimebaseSec,
                            frame.buffer.slice()
                        )
                    )
                } else {
                    frame.release()
                }
            }
            // Offset not yet set and the frame starts after the anchor, so the gap is filled with
            // zeroed (silent) bytes. With the anchor at 2 s, a frame at 2.0105 s, 1000 bytes per
            // second and 4-byte samples, 8 silent bytes are sent. The offset becomes 2.0025 s, so
            // the frame lands at timebase + 0.008 s, just after the silence.
            audioOffsetSec.toLong() < 0L -> {
                val deltaSinceStart = frame.timestampSec - audioStartOffsetSec
                val bytesCount =
                    (deltaSinceStart * Rational(RecordingParams.getOneSecondsBytes().toLong())).toInt()
                val trimmedBytesCount =
                    bytesCount - bytesCount % RecordingParams.getAudioSampleSize()

                audioOffsetSec = when {
                    trimmedBytesCount > 0 -> {
                        val holder = SimpleAudioSamplesHolder(
                            audioTimebaseSec,
                            ByteBuffer.allocateDirect(trimmedBytesCount)
                        )
                        sender.sendAudioData(audioEncodeParams.id, holder)
                        audioStartOffsetSec + deltaSinceStart - Rational(
                            trimmedBytesCount.toLong(),
                            RecordingParams.getOneSecondsBytes().toLong()
                        )
                    }
                    else -> audioStartOffsetSec
                }

                val modifiedFrame = frame.createCopy(
                    audioTimebaseSec + frame.timestampSec - audioOffsetSec
                )
                sender.sendAudioData(audioEncodeParams.id, modifiedFrame)
            }
            else -> {
                val modifiedFrame = frame.createCopy(
                    audioTimebaseSec + frame.timestampSec - audioOffsetSec
                )
                sender.sendAudioData(audioEncodeParams.id, modifiedFrame)
            }
        }
    }

    companion object {
        private const val MSG_AUDIO_FRAME = 1
        private const val MSG_AUDIO_FLUSH = 2
    }
}

/**
 * Implements PictureInPictureSource over the worker thread through WeakHandler. State-changing
 * calls are queued in call order, while type, readiness, update, onUpdateFinished and
 * audioEncodeParams run on the caller's thread.
 */
internal class SourceHandler(thread: AVPlayerPiPSource) :
        WeakHandler<AVPlayerPiPSource>(thread), PictureInPictureSource {

    override val type: PiPParamsSourceType get() = requireNotNull(thread).type

    override fun init() {
        sendMessage(obtainMessage(MSG_INIT))
    }

    override fun input(files: List<PictureInPictureSourceParams>) {
        sendMessage(obtainMessage(MSG_INPUT, files))
    }

    override fun prepareToPlay() {
        sendMessage(obtainMessage(MSG_PREPARE))
    }

    override fun isReadyToPlay(): Boolean {
        return requireNotNull(thread).isReadyToPlay
    }

    override fun play(audioDataSender: AudioDataSender?, timeBaseNs: Long) {
        sendMessage(obtainMessage(MSG_PLAY, audioDataSender to timeBaseNs))
    }

    override fun stop() {
        sendMessage(obtainMessage(MSG_STOP))
    }

    /**
     * Runs on the render thread and blocks while a video frame is being drawn.
     */
    override fun update(timestamp: Long): PictureInPictureDrawData? {
        return requireNotNull(thread).update()
    }

    override fun onUpdateFinished() {
        requireNotNull(thread).onUpdateFinished()
    }

    override fun seekTo(positionMs: Long) {
        sendMessage(obtainMessage(MSG_SEEK, positionMs))
    }

    /**
     * Blocks the caller until the worker thread ends, which happens only after the player reports
     * it has released.
     */
    override fun release() {
        sendMessage(obtainMessage(MSG_RELEASE))
        thread?.join()
    }

    override fun handleMessage(msg: Message) {
        // If the source thread is no longer referenced, the message is dropped.
        thread?.also {
            when (msg.what) {
                MSG_INIT -> it.init()
                MSG_INPUT -> it.input(msg.obj as List<PictureInPictureSourceParams>)
                MSG_PREPARE -> it.prepareToPlay()
                MSG_PLAY -> {
                    val (ads, timeBaseNs) =
                        @Suppress("UNCHECKED_CAST") (msg.obj as Pair<AudioDataSender?, Long>)
                    it.play(ads, timeBaseNs)
                }
                MSG_STOP -> it.stopPlayback()
                MSG_SEEK -> it.seekTo(msg.obj as Long)
                // Stops the worker thread's loop once the source has been released
                MSG_RELEASE -> it.release { it.shutdown() }
            }
        }
    }

    override val audioEncodeParams: AudioEncodeSourceParams.BufferAudio
        get() = requireNotNull(thread).audioEncodeParams

    companion object {
        /**
         * These codes go to this handler only; the audio codes in AVPlayerPiPSource go to
         * audioHandler, so equal values do not clash.
         */
        private const val MSG_INIT = 0
        private const val MSG_INPUT = 1
        private const val MSG_PREPARE = 2
        private const val MSG_PLAY = 3
        private const val MSG_STOP = 4
        private const val MSG_SEEK = 5
        private const val MSG_RELEASE = 6
    }

}
