/*
 * Mixes all music effects into one float buffer in memory, then feeds it to the encoder as 16-bit
 * PCM in 100 ms chunks. Each effect's source span is decoded and passed through the formatter
 * keyed by its uuid, if there is one. It is then added at its timeline offset, scaled by its
 * volume. The mix is as long as the latest effect end. Encoding stops early on interrupt, and the
 * listener is told encoding finished either way.
 */
package com.fenriro.sdk.export.internal

import android.content.Context
import android.os.ParcelUuid
import com.fenriro.sdk.core.domain.Rational
import com.fenriro.sdk.core.encoding.AudioEncoderThread
import com.fenriro.sdk.core.media.RecordingParams
import com.fenriro.sdk.core.media.SimpleAudioSamplesHolder
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.ve.media.AudioDecodeWork
import com.fenriro.sdk.ve.media.TrackAudioFormatter
import com.fenriro.sdk.ve.processing.FFmpeg
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decodes every effect's audio, runs it through its track formatter, mixes the tracks at their
 * timeline places with their volume and gives the mix to the encoder.
 */
internal class ExportAudioThread(
    private val context: Context,
    private val effects: List<MusicEffect>,
    encoder: Encoder,
    listener: EncoderListener,
    private val formatters: Map<ParcelUuid, TrackAudioFormatter>
) : AudioEncoderThread("ExportAudioThread", encoder, listener) {

    override fun run() {
        val sampleRate = RecordingParams.getAudioSampleRate()
        val channels = RecordingParams.getChannelCount()
        // Length in interleaved samples. An effect at 1000 ms lasting 2000 ms, at 44100 Hz stereo,
        // gives 3000 * 44100 / 1000 * 2 = 264600. No effects give an empty mix.
        val mix = FloatArray(effects.maxOfOrNull { (it.startOnTimelineMs + it.effectDurationMs) * sampleRate / 1000 * channels }?.toInt() ?: 0)
        effects.forEach { effect ->
            val data = AudioDecodeWork.decode(
                context,
                effect.playUri,
                start = Rational(effect.startOnSourceMs, 1000L),
                end = Rational(effect.startOnSourceMs + effect.normalSpeedEffectDurationMs, 1000L)
            ) ?: return@forEach
            val samples = SimpleAudioSamplesHolder(Rational(0L), data.byteBuffer)
            // An effect without a formatter is mixed as decoded.
            val formatted = formatters[effect.uuid]?.format(FFmpeg(context), samples) ?: samples
            // Two bytes per 16-bit sample; an odd trailing byte is dropped.
            val shorts = ShortArray(formatted.buffer.remaining() / 2)
            // duplicate leaves the formatted buffer's position untouched while the samples are
            // read in native order.
            formatted.buffer.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer().get(shorts)
            // Start index in interleaved samples: 500 ms at 44100 Hz stereo gives 44100.
            val offset = (effect.startOnTimelineMs * sampleRate / 1000 * channels).toInt()
            for (i in shorts.indices) {
                // Samples past the end of the mix are cut off.
                if (offset + i >= mix.size) break
                // Adds instead of setting, so overlapping effects sum.
                mix[offset + i] += shorts[i] * effect.volume
            }
        }
        // One tenth of a second: 44100 * 2 / 10 = 8820 samples.
        val chunk = sampleRate * channels / 10
        var index = 0
        while (index < mix.size && !isInterrupted) {
            val count = minOf(chunk, mix.size - index)
            val buffer = ByteBuffer.allocateDirect(count * 2).order(ByteOrder.nativeOrder())
            for (i in index until index + count) {
                // Clamps sums beyond the 16-bit range, which overlapping loud tracks can produce.
                buffer.putShort(mix[i].coerceIn(Short.MIN_VALUE.toFloat(), Short.MAX_VALUE.toFloat()).toInt().toShort())
            }
            buffer.flip()
            // Timestamp in microseconds from the frame index: index 88200 in stereo at 44100 Hz is
            // frame 44100, which gives 1000000.
            mEncoder.encode(buffer, index / channels * 1_000_000L / sampleRate)
            index += count
        }
        // Also called after an interrupt, with whatever part of the mix was encoded.
        mListener.onAudioEncodingFinished()
    }
}
