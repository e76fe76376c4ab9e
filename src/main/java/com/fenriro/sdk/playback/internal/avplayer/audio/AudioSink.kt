package com.fenriro.sdk.playback.internal.avplayer.audio

import com.fenriro.sdk.core.domain.Rational
import com.fenriro.sdk.core.media.AudioSamplesHolder
import com.fenriro.sdk.core.media.RecordingParams
import com.fenriro.sdk.core.media.SimpleAudioSamplesHolder
import com.fenriro.sdk.playback.internal.PlayerAudioFrameListener
import com.fenriro.sdk.playback.internal.avplayer.sync.AVMusicPlayerSync
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Accepts decoded audio frames, and handles their playback using [AVPlayerAudioOutput].
 *
 * Runs in a separate thread to avoid blocking decoding.
 */
internal class AudioSink(
    private val sync: AVMusicPlayerSync,
    private val audioListener: PlayerAudioFrameListener?,
    private val onBufferReleased: () -> Unit,
    private val audioOutput: AVPlayerAudioOutput,
) : Thread("AVPlayerAudioSink") {

    // written under playingLock:
    @Volatile
    var isPlaying = false
        set(value) {
            // Changing the value under playingLock lets handleFrame, waiting on the condition, see
            // it and wake up.
            playingLock.withLock {
                if (field != value) {
                    field = value
                    audioOutput.isPlaying = value
                    if (value) {
                        playingStartCondition.signalAll()
                    }
                }
            }
        }

    @Volatile
    private var isCurrentFrameCanceled = false

    private val playingLock = ReentrantLock()
    private val playingStartCondition = playingLock.newCondition()
    /**
     * With this capacity, put effectively never blocks the writer.
     */
    private val eventsQueue = LinkedBlockingQueue<Event>(Int.MAX_VALUE)
    /**
     * Output plays only when sync allows it and isPlaying is true. The lock keeps this from racing
     * with the isPlaying setter.
     */
    private val syncPlaybackCallback: (Boolean) -> Unit = { playing ->
        playingLock.withLock {
            audioOutput.isPlaying = playing && isPlaying
        }
    }

    // As a sync point time, output position is used -- number of frames played since player start.
    // To tie this to source times,
    // this variable memoizes timestamp of the first frame passed to the sink.
    @Volatile
    private var firstSamplesTimestampSec = Rational(-1)

    /**
     * Used to filter out duplicate timestamp processed with sync.
     */
    private var previousPlayedTimestamp = Rational(-1)

    /**
     * Example: if audioSampleRate is 44100, a first timestamp of 2 s plus 88200 played frames
     * gives 4 s.
     */
    val lastPlayedTimestamp: Rational?
        get() = audioOutput.playbackPositionFrames
            .takeIf { it >= 0 }
            // Offset the played position by the timestamp of the first frame.
            ?.let { firstSamplesTimestampSec + Rational(it, RecordingParams.getAudioSampleRate().toLong()) }

    override fun run() {
        while (true) {
            when (val event = eventsQueue.take()) {
                is Event.Samples -> handleFrame(event.holder)
                is Event.Flush -> handleFlush(event.latch)
                is Event.Release -> return
            }
        }
    }

    /**
     * Queues the [frame] to get played out when available.
     */
    fun write(frame: AudioSamplesHolder) {
        eventsQueue.put(Event.Samples(frame))
    }

    /**
     * Discards all previous frames written and queued up to be written.
     *
     * Counts down [latch] when this task is processed.
     */
    fun flush(latch: CountDownLatch? = null) {
        val queuedEvents = ArrayList<Event>()
        // Drained samples are released without being played. Older flush latches are counted down
        // because the new flush supersedes them. Release is queued again so termination is not
        // lost.
        eventsQueue.drainTo(queuedEvents)
        for (event in queuedEvents) {
            when (event) {
                is Event.Samples -> event.holder.release()
                is Event.Flush -> event.latch?.countDown()
                is Event.Release -> eventsQueue.put(event)
            }
        }
        // Stops the write loop in handleFrame. handleFlush clears the flag again.
        isCurrentFrameCanceled = true
        // Unlike video, audio frame write can be blocking,
        // so the flag itself is not enough for cancellation.
        playingLock.withLock {
            playingStartCondition.signalAll()
        }
        sync.onAudioFrameProcessedCanceled()
        eventsQueue.put(Event.Flush(latch))
    }

    /**
     * Flushes the audio sink and terminates it. Call when not used anymore.
     */
    fun release() {
        // join waits for run to take Release, so the output is released only after the sink thread
        // has stopped using it.
        audioOutput.isPlaying = false
        flush()
        eventsQueue.put(Event.Release)
        join()
        audioOutput.release()
    }

    private fun handleFrame(frame: AudioSamplesHolder) {
        val buffer = frame.buffer
        // -1 marks "unset". handleFlush sets it, so the first frame after a flush becomes the new
        // time base.
        if (firstSamplesTimestampSec.num == -1L) {
            firstSamplesTimestampSec = frame.timestampSec
        }
        audioListener?.let {
            val copy = ByteBuffer.allocateDirect(buffer.remaining()).apply {
                // put advances the source buffer. The rewind below returns it to zero so the whole
                // frame is still played.
                put(buffer)
                rewind()
            }
            buffer.rewind()

            val frameCopy = SimpleAudioSamplesHolder(
                frame.timestampSec,
                copy
            )
            it.onAudioFrameReceived(frameCopy)
        }

        // A write may take only part of the buffer. While paused with a full output, the loop
        // waits until playback resumes or a flush cancels the frame.
        while (buffer.hasRemaining() && !isCurrentFrameCanceled) {
            audioOutput.write(buffer)
            notifySync()
            if (!isPlaying && !isCurrentFrameCanceled && !audioOutput.canWriteMore) {
                playingLock.withLock {
                    while (!isPlaying && !isCurrentFrameCanceled) {
                        playingStartCondition.await()
                    }
                }
            }
        }

        // Reached on cancel too, so every frame is released exactly once here.
        frame.release()
        onBufferReleased()
    }

    private fun notifySync() {
        val processedPosition = lastPlayedTimestamp
        // Skip notifying while the current frame is canceled.
        if (isCurrentFrameCanceled) {
            return
        }
        // previousPlayedTimestamp starts at -1, so the first real position is always reported.
        if (processedPosition == previousPlayedTimestamp) {
            return
        }
        if (processedPosition == null) {
            return
        }
        previousPlayedTimestamp = processedPosition
        sync.onAudioFrameProcessed(processedPosition, syncPlaybackCallback)
    }

    /**
     * The reset runs under playingLock so it does not interleave with the isPlaying setter or the
     * sync callback. The cancel flag is cleared before the latch so that later frames play.
     */
    private fun handleFlush(latch: CountDownLatch?) = playingLock.withLock {
        audioListener?.flush()
        sync.resetAudio()
        audioOutput.flush()
        firstSamplesTimestampSec = Rational(-1)
        previousPlayedTimestamp = Rational(-1)
        isCurrentFrameCanceled = false

        latch?.countDown()
    }

    private sealed class Event {
        /**
         * Arbitrary amount of audio frames to play out, from a single source and speed effect.
         */
        data class Samples(
            val holder: AudioSamplesHolder,
        ) : Event()

        /**
         * Cleans up the sink and resets it for reuse.
         *
         * @param latch Optional. If non-null, will be used to notify when flushing is completed.
         */
        data class Flush(
            val latch: CountDownLatch?,
        ) : Event()

        object Release : Event()
    }
}
