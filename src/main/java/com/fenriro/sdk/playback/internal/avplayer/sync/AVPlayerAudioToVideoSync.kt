package com.fenriro.sdk.playback.internal.avplayer.sync

import android.util.Log
import com.fenriro.sdk.core.domain.Rational
import com.fenriro.sdk.core.ext.micro2milli
import com.fenriro.sdk.playback.PlayerState
import com.fenriro.sdk.playback.internal.avplayer.MonotonicClock
import com.fenriro.sdk.playback.internal.avplayer.RangeDurationHelper
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import com.fenriro.sdk.ve.ext.getSpeedPosition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max

/**
 * One second in milliseconds as a [Rational]
 */
private val ONE_SEC_MS_Q = Rational(1000L)

/**
 * Keeps audio and video playback positions within a tolerance of each other. Whichever side is
 * ahead blocks on a shared lock and condition until the other side catches up.
 */
internal class AVPlayerAudioToVideoSync constructor(
    private val listener: AVPlayerSync.Listener,
    private val durationHelper: RangeDurationHelper,
) : AVPlayerSync, AVVideoPlayerSync, AVMusicPlayerSync {

    companion object {
        private const val TAG = "AVPlayerAudioToVideoSync"
        /**
         * A side starts waiting only when it leads by more than 150 ms, and it then waits until
         * the lead is 10 ms or less. For example, video at 1200 ms and audio at 1000 ms makes
         * video wait until audio reaches 1190 ms.
         */
        private const val TOLERANCE = 150L
        private const val MAX_SKIP_DELAY_MS = 70L
        private const val EACH_SECOND_IN_MS = 1000L
        private const val UPDATE_POS_LOOP_DELAY = 10L
        private const val MAX_SKIP_COUNT = 3
    }

    override var currentPositionMs: Int = 0

    override var currentWindow: Int = 0

    @Volatile
    private var isAudioSyncCanceled = false

    @Volatile
    private var isAudioTimestampSyncCanceled = false

    private var skippedVideoFrames = 0

    @Volatile
    override var playerState = PlayerState.IDLE
        set(value) {
            if (field == value) {
                return
            }
            field = value
            listener.onPlayerStateChanged(value)
        }

    override fun setVideoState(state: PlayerState) {
        playerState = state
    }

    private val positionUpdateLock = ReentrantLock()
    private val positionUpdateCondition = positionUpdateLock.newCondition()

    // Int.MIN_VALUE marks "no position yet". Stored as Long, so 5000 - Int.MIN_VALUE stays
    // positive, and the other side waits until a first real position arrives.
    @Volatile
    private var totalVideoPosMs = Int.MIN_VALUE.toLong()

    @Volatile
    private var totalVideoSpeedPosMs = Int.MIN_VALUE.toLong()

    @Volatile
    private var totalAudioSpeedPosMs = Int.MIN_VALUE.toLong()

    private var speedEffects: Iterable<SpeedTimedEffect> = emptyList()

    override fun setSpeedEffects(speedEffects: Iterable<SpeedTimedEffect>) {
        this.speedEffects = speedEffects
    }

    override fun onRestarted() {
        listener.onRestarted()
    }

    override fun shouldSkipVideoFrame(timestampUs: Long): Boolean {
        val delay = (MonotonicClock.currentMonoUs - timestampUs).micro2milli()
        // A frame is skipped when it is more than 70 ms late and the counter is at most 3. This
        // allows at most four skips in a row before a frame must be drawn.
        return (delay > MAX_SKIP_DELAY_MS && skippedVideoFrames <= MAX_SKIP_COUNT)
    }

    override fun onVideoFrameSkipped() {
        skippedVideoFrames += 1
        Log.e(TAG, "Skip frame: $skippedVideoFrames")
    }

    override fun onVideoFrameProcessed(nextTimestampUs: Long): Long {
        // Each drawn frame lowers the skip counter by one, never below zero.
        skippedVideoFrames = max(skippedVideoFrames - 1, 0)
        val delay = (MonotonicClock.currentMonoUs - nextTimestampUs).micro2milli()
        // If the next frame is already more than 70 ms late, it is timed from now rather than from
        // its past timestamp.
        return if (delay > MAX_SKIP_DELAY_MS) {
            MonotonicClock.currentMonoUs
        } else {
            nextTimestampUs
        }
    }

    override fun onVideoFrameDrawPending(window: Int, positionInWindowMs: Long): Long {
        currentWindow = window
        // Position is relative to the window start and clamped at zero.
        currentPositionMs =
            (positionInWindowMs - durationHelper.getPosition(window).startUs.micro2milli())
                .coerceAtLeast(0L)
                .toInt()
        var totalSleepUs = 0L
        positionUpdateLock.withLock {
            totalVideoPosMs =
                durationHelper.getTotalPositionFromWindowPositionMs(currentWindow, currentPositionMs)
            totalVideoSpeedPosMs = speedEffects.toList().getSpeedPosition(totalVideoPosMs)
            // Wakes an audio thread that may be waiting for video to catch up.
            positionUpdateCondition.signalAll()
            // Video only waits for audio in the PLAYING state.
            if (playerState == PlayerState.PLAYING) {
                val videoDelayMs = totalVideoSpeedPosMs - totalAudioSpeedPosMs
                if (videoDelayMs > TOLERANCE) {
                    if (totalAudioSpeedPosMs != Int.MIN_VALUE.toLong()) {
                        Log.e(
                            TAG,
                            "VIDEO WAIT videoPos: $totalVideoPosMs videoSpeedPos: $totalVideoSpeedPosMs audioSpeedPos: $totalAudioSpeedPosMs delay: $videoDelayMs"
                        )
                    }
                    val startTimeUs = MonotonicClock.currentMonoUs
                    // The condition is rechecked after each wakeup, which guards against spurious
                    // and unrelated signals.
                    while (totalVideoSpeedPosMs - totalAudioSpeedPosMs > UPDATE_POS_LOOP_DELAY) {
                        positionUpdateCondition.await()
                    }
                    // Time spent blocked, in microseconds. It is 0 when no wait happened.
                    totalSleepUs = (MonotonicClock.currentMonoUs - startTimeUs)
                }
            }
        }
        return totalSleepUs
    }

    override fun onVideoFrameDrawProcessed() {
        listener.onPositionChanged(
            windowIndex = currentWindow,
            positionInWindowMs = currentPositionMs,
        )
    }

    @Throws(InterruptedException::class)
    override fun onAudioFrameProcessed(
        timestampSec: Rational,
        playbackController: (isPlaying: Boolean) -> Unit
    ) {
        // Clears any earlier cancel so that it does not end this wait.
        isAudioSyncCanceled = false
        positionUpdateLock.withLock {
            // Converts seconds to milliseconds. For example, 3/2 s becomes 1500 ms.
            totalAudioSpeedPosMs = (timestampSec * ONE_SEC_MS_Q).toLong()
            positionUpdateCondition.signalAll()
            val audioDelayMs = totalAudioSpeedPosMs - totalVideoSpeedPosMs
            if (isAudioSyncCanceled.not() && audioDelayMs > TOLERANCE) {
                if (totalVideoSpeedPosMs != Int.MIN_VALUE.toLong()) {
                    Log.d(
                        TAG,
                        "AUDIO WAIT videoSpeedPos: $totalVideoSpeedPosMs audioSpeedPos: $totalAudioSpeedPosMs delay: $audioDelayMs"
                    )
                }
                // Playback is paused for the whole wait and resumed after it. Both calls run while
                // the lock is held.
                playbackController(false)
                while (isAudioSyncCanceled.not() && totalAudioSpeedPosMs - totalVideoSpeedPosMs > UPDATE_POS_LOOP_DELAY) {
                    positionUpdateCondition.await()
                }
                playbackController(true)
            }
        }
    }

    @Throws(InterruptedException::class)
    override fun retrieveNextTimestamp(): Rational {
        isAudioTimestampSyncCanceled = false
        // Blocks until video publishes its first position. Returns -1 if cancelled meanwhile.
        if (totalVideoPosMs < 0) {
            positionUpdateLock.withLock {
                while (isAudioTimestampSyncCanceled.not() && totalVideoPosMs < 0) {
                    positionUpdateCondition.await()
                }
            }
        }
        return if (isAudioTimestampSyncCanceled) {
            Rational(-1L)
        } else {
            // Uses the video position without speed effects, in seconds. For example, 2500 ms
            // becomes 2500/1000.
            Rational(totalVideoPosMs, EACH_SECOND_IN_MS)
        }
    }

    // The flag is set before signalling under the lock, so a woken waiter sees it and leaves its
    // loop.
    override fun onAudioFrameProcessedCanceled() {
        isAudioSyncCanceled = true
        positionUpdateLock.withLock {
            positionUpdateCondition.signalAll()
        }
    }

    override fun onRetrieveNextTimestampCanceled() {
        isAudioTimestampSyncCanceled = true
        positionUpdateLock.withLock {
            positionUpdateCondition.signalAll()
        }
    }

    override fun resetVideo() {
        positionUpdateLock.withLock {
            totalVideoPosMs = Int.MIN_VALUE.toLong()
            totalVideoSpeedPosMs = Int.MIN_VALUE.toLong()
        }
    }

    // Back to the sentinel, so the next PLAYING video frame waits until audio reports again.
    override fun resetAudio() {
        positionUpdateLock.withLock {
            totalAudioSpeedPosMs = Int.MIN_VALUE.toLong()
        }
    }
}
