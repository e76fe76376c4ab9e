package com.fenriro.sdk.playback.internal.avplayer.audio

import android.content.Context
import android.util.Log
import com.fenriro.sdk.core.domain.Rational
import com.fenriro.sdk.core.media.RecordingParams
import com.fenriro.sdk.core.media.SimpleAudioSamplesHolder
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import com.fenriro.sdk.ve.ext.getSpeedPosition
import com.fenriro.sdk.ve.media.AudioDecodeWork
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue

/**
 * Mixes the music sources into consecutive PCM frames from the video's position on, a few frames
 * ahead of what the sink has played. Runs its own thread; all work happens on [PlayerEvent]s.
 */
internal class PlayerInternal(
    private val context: Context,
    private val callback: PlayerCallback
) : Thread("AVPlayerMusicInternal") {

    /**
     * A source decoded to 16-bit samples in the output format, placed on the timeline.
     */
    private class DecodedSource(val startSample: Long, val samples: ShortArray, val volume: Float)

    private val events = LinkedBlockingQueue<PlayerEvent>()
    private val channels = RecordingParams.getChannelCount()
    private var sources: List<DecodedSource> = emptyList()

    /**
     * Read on the player thread only after a [PlayerEvent.SetSpeedEffects].
     */
    var speedEffects: Iterable<SpeedTimedEffect> = emptyList()
        set(value) {
            field = value
            events.put(PlayerEvent.SetSpeedEffects(value))
        }
    private var appliedSpeedEffects: Iterable<SpeedTimedEffect> = emptyList()

    fun prepare(audios: List<AVPlayerMusic.AudioSource>) {
        callback.cancelNextTimestampRetrieving()
        events.put(PlayerEvent.Prepare(audios))
        // Again after the event is queued: a wait begun meanwhile clears the first cancel
        callback.cancelNextTimestampRetrieving()
    }

    fun seekTo(latch: CountDownLatch) {
        callback.cancelNextTimestampRetrieving()
        events.put(PlayerEvent.SeekTo(latch))
        // Again after the event is queued: a wait begun meanwhile clears the first cancel
        callback.cancelNextTimestampRetrieving()
    }

    /**
     * The sink is done with one frame: there is room for the next one.
     */
    fun flush() {
        events.put(PlayerEvent.Flush)
    }

    fun release() {
        callback.cancelNextTimestampRetrieving()
        events.put(PlayerEvent.Release)
        // Again after the event is queued: a wait begun meanwhile clears the first cancel
        callback.cancelNextTimestampRetrieving()
    }

    override fun run() {
        // Index, in sample frames on the timeline, of the next frame to mix; -1 while idle.
        var position = -1L
        var framesInSink = 0
        while (true) {
            val event = if (position >= 0 && framesInSink < MAX_FRAMES_IN_SINK) events.poll() else events.take()
            when (event) {
                null -> {
                    callback.onNewFrame(SimpleAudioSamplesHolder(Rational(position, RecordingParams.getAudioSampleRate().toLong()), mix(position)))
                    position += FRAME_SAMPLES
                    framesInSink++
                }
                is PlayerEvent.Prepare -> {
                    sources = event.audios.mapNotNull(::decode)
                    position = restart(CountDownLatch(1))
                    framesInSink = 0
                }
                is PlayerEvent.SeekTo -> {
                    position = restart(event.latch)
                    framesInSink = 0
                }
                is PlayerEvent.SetSpeedEffects -> appliedSpeedEffects = event.effects
                is PlayerEvent.Flush -> framesInSink = (framesInSink - 1).coerceAtLeast(0)
                is PlayerEvent.OnFrameReceived -> callback.onNewFrame(event.frame.data)
                is PlayerEvent.Release -> {
                    callback.onReleased()
                    return
                }
            }
        }
    }

    /**
     * Drops what the sink holds and waits for the video's position to play from; -1 when the
     * wait is cancelled by a newer event.
     */
    private fun restart(latch: CountDownLatch): Long {
        callback.onPreviousFramesCleared(latch)
        // A newer prepare, seek or release is queued: it restarts (or stops) instead of this one
        if (events.any { it is PlayerEvent.Prepare || it is PlayerEvent.SeekTo || it is PlayerEvent.Release }) return -1L
        val timestamp = callback.provideNextTimestamp()
        if (timestamp.numerator < 0) return -1L
        val positionMs = appliedSpeedEffects.toList().getSpeedPosition(timestamp.numerator * 1000L / timestamp.denominator)
        return positionMs * RecordingParams.getAudioSampleRate() / 1000L
    }

    private fun decode(source: AVPlayerMusic.AudioSource): DecodedSource? = runCatching {
        val buffer = AudioDecodeWork.decode(
            context,
            source.playUri,
            AudioDecodeWork.Mode.NORMALIZED,
            Rational(source.startOnSourceMs, 1000L),
            Rational(source.startOnSourceMs + source.effectDurationMs, 1000L)
        )!!.byteBuffer.order(ByteOrder.nativeOrder()).asShortBuffer()
        val samples = ShortArray(buffer.remaining()).also { buffer.get(it) }
        DecodedSource(source.startOnTimelineMs * RecordingParams.getAudioSampleRate() / 1000L, samples, source.volume)
    }.onFailure { Log.w(TAG, "No audio from ${source.playUri}", it) }.getOrNull()

    /**
     * Sums the sources over one frame from [position], clipped to 16 bits.
     */
    private fun mix(position: Long): ByteBuffer {
        val mixed = IntArray(FRAME_SAMPLES * channels)
        sources.forEach { source ->
            val offset = (position - source.startSample) * channels
            for (i in mixed.indices) {
                val index = offset + i
                if (index >= 0 && index < source.samples.size) {
                    mixed[i] += (source.samples[index.toInt()] * source.volume).toInt()
                }
            }
        }
        val out = ByteBuffer.allocateDirect(mixed.size * 2).order(ByteOrder.nativeOrder())
        mixed.forEach { out.putShort(it.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()) }
        out.rewind()
        return out
    }

    companion object {
        private const val TAG = "AVPlayerMusic"
        private const val FRAME_SAMPLES = 1024
        private const val MAX_FRAMES_IN_SINK = 4
    }
}
