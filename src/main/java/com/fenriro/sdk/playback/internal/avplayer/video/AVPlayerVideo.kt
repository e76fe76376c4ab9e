/*
 * Plays an ordered list of video ranges by giving each range a VideoDecoderWorker, running up to
 * MAX_CONCURRENT_DECODERS of them through AVPlayerWorkerScheduler, and turning their output into
 * RGB or YUV frames for a PlayerVideoFrameListener. Decoders post DecodedData to a PlayerHandler.
 * handleGetDecodedData turns each item into a timestamp or a negative code, and for the current
 * decoder maps source time onto a monotonic-clock deadline before posting a SendDrawFrame message.
 * handleDrawDecodedData then updates the position, emits the frame and returns the buffer or lock.
 * The pair previousPresentUs/previousMonoUs anchors source time to clock time and is reset to -1
 * after each seek or range switch. Seeks and releases wait for already submitted workers to report
 * Finish or Error before the scheduler is used again.
 */
package com.fenriro.sdk.playback.internal.avplayer.video

import android.content.Context
import android.opengl.GLES30
import android.util.Log
import android.util.Size
import com.fenriro.sdk.core.ext.CoreTimeUtils
import com.fenriro.sdk.core.gl.BnBGLUtils
import com.fenriro.sdk.playback.PlaybackError
import com.fenriro.sdk.playback.PlayerState
import com.fenriro.sdk.playback.internal.PlayerVideoFrameListener
import com.fenriro.sdk.playback.internal.PlayerVideoFrameListener.Frame
import com.fenriro.sdk.playback.internal.PlayerVideoFrameListener.Frame.Rgb
import com.fenriro.sdk.playback.internal.PlayerVideoFrameListener.Frame.Yuv
import com.fenriro.sdk.playback.internal.avplayer.MonotonicClock
import com.fenriro.sdk.playback.internal.avplayer.sync.AVVideoPlayerSync
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.media.DecodeParams
import com.fenriro.sdk.ve.media.MediaGLUtils
import com.fenriro.sdk.ve.media.VideoDecoderFactory
import com.fenriro.sdk.ve.processing.DecodedData
import com.fenriro.sdk.ve.processing.VideoDecoderWorker
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.properties.Delegates

/**
 * Holds the decoder list and the clock state. shouldProcessMessage and handlePlayerMessage are the
 * entry points for messages posted to handler.
 */
internal class AVPlayerVideo(
    private val context: Context,
    private val frameListener: PlayerVideoFrameListener,
    drawSize: Size,
    private val videoDecoderFactory: VideoDecoderFactory,
    private val sync: AVVideoPlayerSync,
) {
    /**
     * In the shown code, onError is called only when a decoder already in buffer (fallback) mode
     * reports an error.
     */
    interface Listener {
        fun onError(error: PlaybackError)
    }

    /**
     * Reacts only to a real change, so assigning the same value twice never flushes messages or
     * restarts decoders a second time.
     */
    var isPlaying: Boolean = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            onPlayStateChanged(value)
        }

    /**
     * Divides source-time gaps when deadlines are computed. For example, at speed 2 a 33,333 us
     * gap becomes a 16,667 us advance of previousMonoUs.
     */
    var speed = 1f

    /**
     * When true, finishing the last range wraps to window 0. When false, playback stops in
     * PlayerState.FINISHED.
     */
    var repeat: Boolean = false

    var listener: Listener? = null

    /**
     * Also pushes the new size into the last sent frame's params, so a frame that is already shown
     * picks it up. Later frames get it through update.
     */
    var drawSize: Size = drawSize
        set(newValue) {
            field = newValue
            lastSentFrame?.params?.setDrawSize(newValue)
        }

    private var videoRanges: List<VideoRecordRange> = emptyList()
    /**
     * Non-null from release onward, which makes shouldSetRanges refuse new ranges. It is cleared
     * only when handleOtherDecoderData sees the last terminating decoder finish.
     */
    private var onReleasedCb: (() -> Unit)? = null

    /**
     * Position and window of the last drawn frame, in source milliseconds. setVideoRanges seeks
     * back here when the current decoder survives a range change.
     */
    private var currentPositionMs: Long = 0
    private var currentWindow: Int = 0

    /**
     * Monotonic time of the pause, or 0 while playing. On resume, the elapsed pause is added to
     * previousMonoUs.
     */
    private var pauseTimeMonoUs: Long = MonotonicClock.currentMonoUs
    /**
     * -1 means no anchor. The next frame with a valid timestamp, or the next draw, sets both the
     * anchor and previousMonoUs.
     */
    private var previousPresentUs: Long = -1L
    /**
     * Monotonic deadline, in microseconds, of the last frame scheduled for drawing.
     */
    private var previousMonoUs: Long = 0L
    /**
     * Lets one draw message through while paused, so a seek or a decoder swap still shows its
     * frame.
     */
    private var shouldForceDrawFrame = true
    /**
     * Set by seekTo and cleared by the first valid frame from the current decoder. It also gates
     * resuming after pre-seek terminations.
     */
    private var isSeekInProgress: Boolean = false

    private val handler = PlayerHandler(WeakReference(this))

    /**
     * Usually one worker per range in window order. A single range gets two workers, and ranges
     * that share one reused worker collapse to fewer entries.
     */
    private val decoders: MutableList<VideoDecoderWorker> = mutableListOf()
    /**
     * Workers that were already submitted when a seek switched decoders. Scheduling resumes only
     * after each has reported Finish or Error.
     */
    private var decodersToTerminateBeforeSeek: List<VideoDecoderWorker> = emptyList()
    /**
     * Submitted workers stopped by releaseDecoders. A pending release completes once this list is
     * empty.
     */
    private var decodersToTerminate: List<VideoDecoderWorker> = emptyList()

    /**
     * Uses an empty observer, so it behaves like a plain var.
     */
    private var currentDecoderIndex: Int by Delegates.observable(0) { _, _, _ -> }

    /**
     * Used by the drawSize setter, and by release(thread) to blank the output when the shown
     * frame's textures are deleted.
     */
    private var lastSentFrame: PlayerVideoFrameListener.Frame? = null
    /**
     * Three GL textures per buffer-output worker, allocated on its first Buffer and deleted in
     * release(thread).
     */
    private val yuvTextures = mutableMapOf<VideoDecoderWorker, IntArray>()

    /**
     * -1 when no seek is pending. While it is set, frames from the current decoder are dropped
     * until a SeekPerformed with this exact position arrives.
     */
    private var seekPositionUs: Long = -1L

    private val workersScheduler = AVPlayerWorkerScheduler(MAX_CONCURRENT_DECODERS)

    /**
     * Returns false for an equal list, or while a release is pending.
     */
    fun shouldSetRanges(ranges: List<VideoRecordRange>): Boolean {
        return videoRanges != ranges && onReleasedCb == null
    }

    fun setVideoRanges(ranges: List<VideoRecordRange>, seekTo: TimeBundle?) {
        if (!shouldSetRanges(ranges)) {
            return
        }
        videoRanges = ranges

        // Returns true when the decoder at currentDecoderIndex changed, or when there was none
        // before.
        val shouldRecreateDecoder = recreateDecoders(ranges)

        // An explicit seek wins when its window exists. Otherwise a replaced current decoder
        // restarts at the first range's playFromMs, and a kept one returns to the last drawn
        // position. A seekTo window of 5 with 3 ranges falls through to the other cases.
        val (windowIndex, position) = when {
            seekTo != null && seekTo.window in 0 until videoRanges.size -> {
                seekTo.window to seekTo.time.toLong()
            }
            shouldRecreateDecoder -> {
                0 to (videoRanges.firstOrNull()?.playFromMs ?: 0L)
            }
            else -> {
                currentWindow to currentPositionMs
            }
        }

        seekTo(windowIndex, position)

        // seekTo schedules only the target worker. This fills the remaining scheduler slots.
        if (decoders.isNotEmpty()) {
            startDecoders()
        }
    }

    fun seekTo(window: Int, positionInWindowMs: Long) {
        // A seek is ignored when the window is out of range or no decoders exist.
        if (window !in videoRanges.indices || decoders.isEmpty()) {
            return
        }

        val range = videoRanges[window]

        // Clamps to the range. With playFromMs 1000 and playToMs 5000, a request for 7000 becomes
        // 5000.
        val positionMs = positionInWindowMs.coerceIn(range.playFromMs, range.playToMs)

        isSeekInProgress = true

        // The switching branch is skipped when the window is already current, and also in the
        // single-range case, where two workers share one window and the index must stay on the
        // worker in use.
        if (currentDecoderIndex != window
            && !(videoRanges.size == 1 && currentDecoderIndex in decoders.indices)
        ) {
            currentDecoderIndex = window
            val seekWorker = decoders[currentDecoderIndex]
            // Recorded before seeking, so adjustDrawTimestampUs drops this worker's frames until
            // the matching SeekPerformed arrives.
            seekPositionUs = CoreTimeUtils.milli2micro(positionMs)

            seekWorker.seekTo(seekPositionUs)
            clearMessages(seekWorker)
            previousPresentUs = -1
            shouldForceDrawFrame = true

            // Workers the scheduler has already submitted must be stopped and waited for. Workers
            // that are only queued are simply rewound to their range start.
            val submittedWorkerIds = workersScheduler.submittedIds
            val (submittedDecoders, scheduledDecoders) = decoders.filterNot { it == seekWorker }
                .partition { it.id in submittedWorkerIds }

            scheduledDecoders.forEach {
                it.seekTo(CoreTimeUtils.milli2micro(it.videoRange.playFromMs))
            }

            decodersToTerminateBeforeSeek = submittedDecoders
            // Each stopped worker later delivers Finish or Error to handleOtherDecoderData, which
            // removes it and calls startDecoders once this list is empty.
            decodersToTerminateBeforeSeek.forEach(::finish)
            // When nothing has to be waited for, the seek worker is scheduled at once.
            if (decodersToTerminateBeforeSeek.isEmpty()) {
                workersScheduler.scheduleIfNeeded(seekWorker.id, seekWorker)
            }
        } else {
            // Same decoder as before: nothing is terminated. The other workers are rewound to
            // their range start, and their queued output is released.
            val seekWorker = decoders[currentDecoderIndex]
            seekPositionUs = CoreTimeUtils.milli2micro(positionMs)

            seekWorker.seekTo(seekPositionUs)
            clearMessages(seekWorker)
            previousPresentUs = -1
            shouldForceDrawFrame = true

            decoders.filterNot { it == seekWorker }
                .forEach {
                    it.seekTo(CoreTimeUtils.milli2micro(it.videoRange.playFromMs))
                    clearMessages(it)
                }

            workersScheduler.scheduleIfNeeded(seekWorker.id, seekWorker)
        }

        // Stays LOADING until handleDrawDecodedData sets PLAYING or IDLE.
        sync.setVideoState(PlayerState.LOADING)
    }

    /**
     * After this call, decoders is empty, so every later message from an old worker counts as
     * non-current and ends up in handleOtherDecoderData, which finishes the release.
     */
    fun release(onReleased: () -> Unit = {}) {
        videoRanges = emptyList()
        onReleasedCb = onReleased

        // The list is copied before clearing because releaseDecoders iterates it after decoders is
        // emptied.
        val decoders = decoders.toList()
        this.decoders.clear()

        releaseDecoders(decoders)

        // When no submitted worker needed stopping, the scheduler is released and the callback
        // runs at once. Otherwise this happens on the last terminating decoder's Finish or Error.
        if (decodersToTerminate.isEmpty()) {
            workersScheduler.release()
            onReleasedCb?.invoke()
        }
    }

    /**
     * Returning false means the message is not handled now.
     */
    internal fun shouldProcessMessage(msg: PlayerMessage): Boolean {
        val currentDecoder = decoders.getOrNull(currentDecoderIndex)
        val useCurrent = msg.worker == currentDecoder

        return when (msg) {
            is PlayerMessage.SendDecodedData -> {
                if (useCurrent && msg.data is DecodedData.Finish) {
                    when {
                        // A Finish from the current worker is held back while that worker still
                        // has pending output, or while paused. Resuming or drawing flushes held
                        // messages.
                        handler.hasPendingMessages(msg.worker) || !isPlaying -> {
                            //Skip finish messsage, wait for next message or resume playback
                            return false
                        }
                        // At the last window without repeat, playback stops here instead of
                        // switching decoders.
                        !repeat && currentWindow == videoRanges.lastIndex -> {
                            isPlaying = false
                            sync.setVideoState(PlayerState.FINISHED)
                            return false
                        }
                        else -> return true
                    }
                } else {
                    true
                }
            }
            is PlayerMessage.SendDrawFrame -> useCurrent && (isPlaying || shouldForceDrawFrame)
        }
    }

    /**
     * Also called directly by finish for queued Error and Finish data.
     */
    internal fun handlePlayerMessage(msg: PlayerMessage) {
        when (msg) {
            is PlayerMessage.SendDecodedData -> {
                handleGetDecodedData(msg.worker, msg.data)
            }
            is PlayerMessage.SendDrawFrame -> {
                handleDrawDecodedData(msg.worker, msg.data, msg.initialPresentationTimeUs)
            }
        }
    }

    private fun onPlayStateChanged(isPlaying: Boolean) {
        if (isPlaying) {
            // For example, paused at 10,000,000 us and resumed at 12,500,000 us moves
            // previousMonoUs forward by 2,500,000 us, so deadlines continue from the pause. The
            // shift is skipped when no frame was anchored yet (previousMonoUs 0).
            val pauseDeltaUs =
                if (pauseTimeMonoUs != 0L && previousMonoUs != 0L) MonotonicClock.currentMonoUs - pauseTimeMonoUs else 0L
            pauseTimeMonoUs = 0L
            previousMonoUs += pauseDeltaUs
            val currentDecoder = decoders[currentDecoderIndex]
            // Messages skipped while paused are handled again now.
            handler.flushNotProcessedMessages(currentDecoder)
            sync.setVideoState(PlayerState.LOADING)
            startDecoders()
        } else {
            pauseTimeMonoUs = MonotonicClock.currentMonoUs
            sync.setVideoState(PlayerState.IDLE)
        }
    }

    private fun recreateDecoders(videoRanges: List<VideoRecordRange>): Boolean {
        val currentDecoder = decoders.getOrNull(currentDecoderIndex)

        // Existing workers are reused by mediaId, not by exact range.
        val decodersPerId = decoders.groupBy { it.videoRange.mediaId }.toMutableMap()

        val videoRangesDecoders = videoRanges.map {
            it to (decodersPerId[it.mediaId] ?: emptyList())
        }.let { pairs ->
            if (pairs.size <= 1) {
                pairs
            } else {
                pairs.map {
                    it.first to listOfNotNull(it.second.singleOrNull())
                }
            }
        }

        val decodersSet = videoRangesDecoders.flatMap { (range, decoders) ->
            when {
                decoders.isEmpty() -> listOf(createDecoder(range, false))
                else -> {
                    // Reused workers take on the new range bounds.
                    decoders.forEach { decoder -> decoder.updateVideoRange(range) }
                    decoders
                }
            }
        }.let { decoders ->
            val singleDecoder = decoders.singleOrNull()
            when {
                singleDecoder != null -> {
                    listOf(singleDecoder, createDecoder(singleDecoder.videoRange, false))
                }
                else -> decoders
            }
        }.toSet()

        val decodersToRelease = decoders - decodersSet
        decoders.clear()
        decoders.addAll(decodersSet)

        releaseDecoders(decodersToRelease)
        // True when there was no current worker, or when the index now points at a different
        // worker.
        return !(currentDecoder != null && decoders.getOrNull(currentDecoderIndex) == currentDecoder)
    }

    /**
     * fallback selects buffer output instead of texture output through the callback. isFallback
     * reads this flag back.
     */
    private fun createDecoder(
        range: VideoRecordRange,
        fallback: Boolean
    ) = VideoDecoderWorker(
        context,
        videoDecoderFactory,
        { createSurfaceLock() },
        drawSize,
        range,
        createDecoderCallback(fallback),
        handler
    )

    private fun createSurfaceLock() = AVPlayerSurfaceLock()

    /**
     * Every decoded item reaches this class only as a SendDecodedData message through handler.
     */
    private fun createDecoderCallback(fallback: Boolean) = object : VideoDecoderWorker.Callback {
        // The fallback decoder outputs buffers instead of a texture
        override fun useTextureOutput(): Boolean = !fallback

        override fun onDataAvailable(worker: VideoDecoderWorker, data: DecodedData) =
            handler.sendPlayerMessage(PlayerMessage.SendDecodedData(worker, data))
    }

    private fun handleGetDecodedData(
        thread: VideoDecoderWorker,
        decodedData: DecodedData
    ) {
        // A worker that is no longer in decoders gets index -1, so it is always treated as
        // non-current.
        val decoderIdx = decoders.indexOf(thread)
        if (decoderIdx == currentDecoderIndex) {
            handleCurrentDecoderData(thread, decodedData)
        } else {
            handleOtherDecoderData(thread, decodedData)
        }
    }

    private fun handleCurrentDecoderData(
        thread: VideoDecoderWorker,
        decodedData: DecodedData
    ) {
        val presentationTimeUs = getPresentationTimestampUs(decodedData, thread)

        // Negative codes come from getPresentationTimestampUs and are handled here; non-negative
        // values are frame times.
        when (presentationTimeUs) {
            -1L -> { // skip before range
                releasePreviousDecodedData(decodedData, thread)
            }
            -2L -> { //after range
                thread.requestStop()
                releasePreviousDecodedData(decodedData, thread)
            }
            -5L -> { // seek performed
                clearMessages(thread)
                // Only the SeekPerformed of the latest seek lifts the frame suppression. An
                // earlier seek's notice leaves it in place.
                if ((decodedData as DecodedData.SeekPerformed).seekPositionUs == seekPositionUs) {
                    seekPositionUs = -1L
                }
            }
            -4L -> { //decoding error

                //recreate decoder
                release(thread)

                if (thread.isFallback()) {
                    //exit
                    listener?.onError(PlaybackError.Video.Source("", null))
                    return
                } else {
                    //recreate with Backward compatible decoding
                    val newThread = createDecoder(thread.videoRange, true)

                    // The fallback worker restarts at the last presented time, or at 0 if nothing
                    // was presented yet.
                    seekPositionUs = previousPresentUs.coerceAtLeast(0)
                    newThread.seekTo(seekPositionUs)
                    previousPresentUs = -1
                    shouldForceDrawFrame = true
                    workersScheduler.scheduleIfNeeded(newThread.id, newThread)
                    decoders[currentDecoderIndex] = newThread
                }
            }
            -3L -> { //finish
                // The finished worker is replaced by a fresh one on the same range, so the window
                // can play again later, for example on repeat.
                release(thread)
                val decoderIndex = decoders.indexOf(thread)
                decoders[decoderIndex] = createDecoder(thread.videoRange, thread.isFallback())
                startNextDecoder()
            }
        }

        if (presentationTimeUs < 0) {
            return
        }

        isSeekInProgress = false

        // The first valid frame after a reset anchors source time to the current clock.
        if (previousPresentUs == -1L) {
            previousMonoUs = MonotonicClock.currentMonoUs
            previousPresentUs = presentationTimeUs
        }

        when {
            // Frames earlier than the anchor are dropped and their buffer or lock is returned.
            presentationTimeUs < previousPresentUs -> {
                releasePreviousDecodedData(decodedData, thread)
                return
            }
            else -> {
                // For example, an anchor of 1,000,000 us and a frame at 1,033,333 us at speed 1
                // move the anchor by 33,333 us and the deadline by 33,333 us.
                val deltaTimeUs = presentationTimeUs - previousPresentUs
                previousPresentUs += deltaTimeUs
                previousMonoUs += (deltaTimeUs / speed).roundToLong()
            }
        }

        val mono = previousMonoUs

        // sync may drop a frame whose deadline it rejects. The frame's resources are still
        // released.
        if (sync.shouldSkipVideoFrame(mono)) {
            sync.onVideoFrameSkipped()
            releasePreviousDecodedData(decodedData, thread)
            return
        }

        // sync may adjust the deadline, and the anchor keeps the adjusted value.
        previousMonoUs = sync.onVideoFrameProcessed(previousMonoUs)

        val message =
            PlayerMessage.SendDrawFrame(
                thread,
                decodedData,
                presentationTimeUs
            )

        // The draw message is posted with the deadline converted to milliseconds.
        handler.sendPlayerMessage(message, CoreTimeUtils.micro2milli(previousMonoUs))
    }

    private fun handleOtherDecoderData(
        thread: VideoDecoderWorker,
        decodedData: DecodedData
    ) {
        val decoderIdx = decoders.indexOf(thread)

        val presentationTimeUs = getPresentationTimestampUs(decodedData, thread)

        when (presentationTimeUs) {
            -1L -> { // skip before range
                releasePreviousDecodedData(decodedData, thread)
            }
            -2L -> { //after range
                releasePreviousDecodedData(decodedData, thread)
                thread.requestStop()
            }
            -3L -> { //finish
                release(thread)
                if (decoderIdx != -1) {
                    decoders[decoderIdx] = createDecoder(thread.videoRange, thread.isFallback())
                }
                // Removing a worker that is not in the list leaves the list unchanged.
                decodersToTerminateBeforeSeek -= thread

                // The seek started in seekTo resumes only when all workers it stopped have
                // finished.
                if (isSeekInProgress && decodersToTerminateBeforeSeek.isEmpty()) {
                    //resume playing
                    startDecoders()
                    decoders.getOrNull(currentDecoderIndex)?.let { decoder ->
                        handler.flushNotProcessedMessages(decoder)
                    }
                }
                decodersToTerminate -= thread
            }
            -4L -> { //decoding error

                //recreate decoder
                release(thread)

                if (decoderIdx != -1) {
                    // The replacement always uses texture output, whatever mode the failed worker
                    // used.
                    decoders[decoderIdx] = createDecoder(thread.videoRange, false)
                }

                if (thread in decodersToTerminateBeforeSeek) {
                    decodersToTerminateBeforeSeek -= thread
                    if (isSeekInProgress && decodersToTerminateBeforeSeek.isEmpty()) {
                        startDecoders()
                        decoders.getOrNull(currentDecoderIndex)?.let { decoder ->
                            handler.flushNotProcessedMessages(decoder)
                        }
                    }
                }

                decodersToTerminate -= thread
            }
        }

        // Completes a pending release once every terminating worker has reported.
        if (onReleasedCb != null && decodersToTerminate.isEmpty()) {
            workersScheduler.release()
            onReleasedCb?.invoke()
            onReleasedCb = null
        }

        // Frames from non-current workers are also posted, but shouldProcessMessage passes them
        // only once their worker is current.
        if (presentationTimeUs < 0) {
            return
        }

        val message =
            PlayerMessage.SendDrawFrame(
                thread,
                decodedData,
                presentationTimeUs
            )
        handler.sendPlayerMessage(message, CoreTimeUtils.micro2milli(previousMonoUs))
    }

    private fun handleDrawDecodedData(
        thread: VideoDecoderWorker,
        output: DecodedData,
        initialPresentTimeUs: Long
    ) {
        // If no frame has anchored the clock yet (for example, a forced draw), the draw itself
        // sets the anchor.
        if (previousPresentUs == -1L) {
            previousMonoUs = MonotonicClock.currentMonoUs
            previousPresentUs = initialPresentTimeUs
        }

        currentPositionMs = CoreTimeUtils.micro2milli(initialPresentTimeUs)
        // The window is the range the decoder plays.
        currentWindow =
            videoRanges.indexOf(thread.videoRange)
        sync.setVideoState(if (isPlaying) PlayerState.PLAYING else PlayerState.IDLE)
        // sync may return extra delay, which shifts all later deadlines.
        previousMonoUs += sync.onVideoFrameDrawPending(currentWindow, currentPositionMs)
        frameListener.onBeginVideoFrameReceive()

        val frame = when (output) {
            is DecodedData.Texture -> drawSurfaceTexture(thread, output)
            is DecodedData.Buffer -> drawFrameData(thread, output)
            else -> throw IllegalStateException("Unsupported")
        }

        lastSentFrame = frame

        frameListener.onVideoFrameReceived(frame)

        // Returned only after the listener has received the frame.
        releasePreviousDecodedData(output, thread)
        sync.onVideoFrameDrawProcessed()

        // Messages from this worker that were held back can be handled now.
        handler.flushNotProcessedMessages(thread)
        shouldForceDrawFrame = false

        // While paused, the pause time moves to the last draw, so the resume delta is measured
        // from the shown frame.
        if (pauseTimeMonoUs != 0L) {
            pauseTimeMonoUs = MonotonicClock.currentMonoUs
        }
    }

    private fun startNextDecoder() {
        val prevIndex = this.currentWindow

        // For example, repeat with 3 ranges at window 2 gives window 0 and decoder (2+1)%3 = 0.
        // Without repeat the window stays at 2, which stops playback below.
        val newIndex = if (repeat) {
            val index = (prevIndex + 1) % videoRanges.size
            currentDecoderIndex = (currentDecoderIndex + 1) % decoders.size
            index
        } else {
            val index = prevIndex.inc().coerceAtMost(videoRanges.lastIndex)
            currentDecoderIndex = currentDecoderIndex.inc().coerceAtMost(decoders.lastIndex)
            index
        }

        previousPresentUs = -1L

        if (prevIndex == newIndex && !repeat) {
            isPlaying = false
            sync.setVideoState(PlayerState.FINISHED)
            return
        }

        // Wrapping to window 0 also resets the sync state.
        if (newIndex == 0) {
            sync.resetVideo()
            sync.onRestarted()
        }
        sync.setVideoState(PlayerState.LOADING)
        startDecoders()
        handler.flushNotProcessedMessages(decoders[currentDecoderIndex])
    }

    private fun startDecoders() {
        if (decoders.isEmpty()) {
            return
        }
        // Schedules the current worker and the next two in circular order, all keyed by the
        // current worker's id. With 5 workers and current 4, that is 4, 0 and 1. With 2 workers
        // the same worker is passed twice.
        repeat(MAX_CONCURRENT_DECODERS) {
            val decoder =
                decoders.getOrNull((currentDecoderIndex + it) % decoders.size) ?: return@repeat
            workersScheduler.scheduleIfNeeded(
                decoders[currentDecoderIndex].id,
                decoder
            )
        }
    }

    private fun getPresentationTimestampUs(
        decodedData: DecodedData,
        thread: VideoDecoderWorker
    ): Long {
        // -5 means seek performed, -4 error and -3 finish. Frames pass through
        // adjustDrawTimestampUs, which adds -1 for skip and -2 for past the range end.
        return when (decodedData) {
            is DecodedData.SeekPerformed -> return -5L
            is DecodedData.Error -> return -4L
            is DecodedData.Finish -> return -3L
            is DecodedData.Texture -> adjustDrawTimestampUs(
                thread,
                decodedData.presentationTimeUs
            )
            is DecodedData.Buffer -> adjustDrawTimestampUs(
                thread,
                decodedData.presentationTimeUs
            )
        }
    }

    private fun adjustDrawTimestampUs(
        decoder: VideoDecoderWorker,
        timeOnSourceUs: Long
    ): Long {
        // The effective range is the intersection of the configured range and the worker's own
        // timestamp bounds.
        val videoRangeStart = max(
            CoreTimeUtils.milli2micro(decoder.videoRange.playFromMs),
            decoder.videoRangeTimestampsUs.first
        )
        val videoRangeEnd = min(
            CoreTimeUtils.milli2micro(decoder.videoRange.playToMs),
            decoder.videoRangeTimestampsUs.last
        )
        val maxSeekPositionUs = min(decoder.latestSeekPositionUs, videoRangeEnd)

        val isCurrentDecoder = decoders.getOrNull(currentDecoderIndex) == decoder

        // A worker that is stopping, or the current worker with a seek still pending, yields only
        // skips.
        if (decoder.isStopRequested || (isCurrentDecoder && seekPositionUs != -1L)) {
            return -1L
        }

        // Rounding down to whole milliseconds keeps frames just past the end. With an end of
        // 5,000,000 us, a frame at 5,000,400 us becomes 5,000,000 us and is not past the range.
        val timeOnSourceMs = CoreTimeUtils.micro2milli(timeOnSourceUs)
        val timeOnSourceUsRounded = CoreTimeUtils.milli2micro(timeOnSourceMs)
        val timeExceedVideoRange =
            timeOnSourceUsRounded > videoRangeEnd

        if (timeExceedVideoRange) {
            // A seek clamped to the range end may show a frame past the end, so that frame is not
            // treated as past the range.
            val exceedBySeekToAfterEndOfRange = isCurrentDecoder
                    && isSeekInProgress
                    && maxSeekPositionUs == videoRangeEnd
            if (!exceedBySeekToAfterEndOfRange) {
                return -2L
            }
        }

        if (isCurrentDecoder) {
            // After a seek, the current worker skips frames before the seek target.
            val shouldRenderFrameAfterSeekToEnd = maxSeekPositionUs > timeOnSourceUs
            if (shouldRenderFrameAfterSeekToEnd) {
                return -1L
            }
        }

        if (timeOnSourceUs < videoRangeStart) {
            return -1L
        }

        return timeOnSourceUs
    }

    /**
     * Applied to every drawn frame, so rotation, draw size and draw params follow the latest
     * values.
     */
    private fun update(params: DecodeParams, range: VideoRecordRange) {
        params.applyExternalRotate(range.rotation.angle)
        params.setDrawSize(drawSize)
        params.setDrawParams(range.drawParams)
    }

    private fun drawSurfaceTexture(
        thread: VideoDecoderWorker,
        texture: DecodedData.Texture
    ): Frame {
        val params = texture.params
        update(params, thread.videoRange)
        return Rgb(texture.texName, params)
    }

    private fun drawFrameData(
        thread: VideoDecoderWorker,
        output: DecodedData.Buffer
    ): Frame {
        // The textures are allocated once per worker, when all three ids are still zero.
        val textures = yuvTextures.getOrPut(thread) { IntArray(3) }
        if (textures.all { it == 0 }) {
            initializeTexturesData(textures, output.params)
        }

        MediaGLUtils.updateTexturesData(output.params, textures, output.data)

        update(output.params, thread.videoRange)

        return Yuv(textures, output.data, output.params)
    }

    private fun releasePreviousDecodedData(
        decodedData: DecodedData,
        thread: VideoDecoderWorker
    ) {
        // Error and Finish tell the scheduler the worker has ended. Buffers and texture locks are
        // handed back to their owners.
        when (decodedData) {
            is DecodedData.Buffer -> {
                thread.releaseBuffer(decodedData.dataIndex)
            }
            is DecodedData.Error -> {
                workersScheduler.onWorkerFinished(thread)
            }
            is DecodedData.Finish -> {
                workersScheduler.onWorkerFinished(thread)
            }
            is DecodedData.Texture -> {
                decodedData.lock.unlock()
            }
            else -> Log.w(TAG, "Unhandled state - $decodedData")
        }
    }

    /**
     * Queued workers are disposed at once. Submitted ones are stopped through finish and tracked
     * until they report.
     */
    private fun releaseDecoders(iterable: Iterable<VideoDecoderWorker>) {
        val workerIds = workersScheduler.submittedIds
        val (submittedDecoders, scheduledDecoders) = iterable.partition { it.id in workerIds }
        scheduledDecoders.forEach(::release)
        decodersToTerminate = submittedDecoders
        decodersToTerminate.forEach(::finish)
    }

    /**
     * Discards both pending and skipped messages for the worker and returns their resources.
     */
    private fun clearMessages(thread: VideoDecoderWorker) {
        val messages =
            handler.clearPendingMessages(thread) + handler.clearNotProcessedMessages(
                thread
            )
        messages.forEach { msg ->
            val decodedData = msg.data
            releasePreviousDecodedData(decodedData, thread)
        }
    }

    /**
     * Error and Finish already queued are handled at once, so termination bookkeeping still runs
     * for them.
     */
    private fun finish(thread: VideoDecoderWorker) {
        thread.requestStop()
        val messages =
            handler.clearPendingMessages(thread) + handler.clearNotProcessedMessages(
                thread
            )
        messages.forEach { msg ->
            when (val decodedData = msg.data) {
                is DecodedData.Buffer -> {
                    thread.releaseBuffer(decodedData.dataIndex)
                }
                is DecodedData.Error,
                is DecodedData.Finish -> {
                    handlePlayerMessage(msg)
                }
                is DecodedData.Texture -> {
                    decodedData.lock.unlock()
                }
                else -> Log.w(TAG, "Unhandled state - $decodedData")
            }
        }
    }

    private fun release(thread: VideoDecoderWorker) {
        val res = thread.dispose()
        handler.clearPendingMessages(thread)
        handler.clearNotProcessedMessages(thread)
        workersScheduler.onWorkerFinished(thread)
        val currentFrame = lastSentFrame
        // The listener is blanked when the shown frame uses this worker's texture or YUV textures,
        // which are deleted below.
        val clear = when (currentFrame) {
            is Rgb -> res != null && res.texture == currentFrame.tex
            is Yuv -> yuvTextures[thread].contentEquals(currentFrame.textures)
            else -> false
        }

        if (clear) {
            frameListener.onVideoFrameReceived(null)
        }

        yuvTextures[thread]?.let(::clearTexturesData)
        yuvTextures.remove(thread)

        res?.surface?.release()
        res?.surfaceTexture?.release()
        res?.let { BnBGLUtils.deleteTextures(it.texture) }
    }

    companion object {

        /**
         * Sizes the scheduler and the number of workers startDecoders schedules.
         */
        private const val MAX_CONCURRENT_DECODERS = 3

        private const val TAG = "AVPlayerVideo"
    }
}

/**
 * Buffer output is what marks a fallback worker.
 */
private fun VideoDecoderWorker.isFallback(): Boolean {
    return !callback.useTextureOutput()
}

/**
 * Creates the three YUV textures and their storage for the given params.
 */
private fun AVPlayerVideo.initializeTexturesData(textures: IntArray, params: DecodeParams) {
    BnBGLUtils.makeYUVTextures(textures)
    MediaGLUtils.createTextureStorage(params, textures)
}

/**
 * GL errors are only logged, never thrown.
 */
private fun AVPlayerVideo.clearTexturesData(textures: IntArray) {
    GLES30.glDeleteTextures(textures.size, textures, 0)
    BnBGLUtils.checkGlErrorNoException("Clear YUV Textures")
}
