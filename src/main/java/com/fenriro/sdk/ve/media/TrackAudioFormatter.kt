/*
 * Changes one track's decoded samples through FFmpeg, and builds per-track formatters from music
 * and speed effects. Each builder produces FormatterInfo windows that carry a track uuid, start
 * and end seconds and a filter graph string. create then groups these windows by uuid, sorts each
 * group by start and wraps it in AudioFormatterInternal. Fades come from each music effect's own
 * settings. Speed windows map speed effects onto positions in the music list.
 */
package com.fenriro.sdk.ve.media

import android.os.ParcelUuid
import com.fenriro.sdk.core.domain.Rational
import com.fenriro.sdk.core.media.AudioSamplesHolder
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.ve.processing.FFmpeg

/**
 * Changes the decoded samples of one track (fades, speed) by the position of each buffer.
 */
internal interface TrackAudioFormatter {
    fun format(ffmpeg: FFmpeg, samples: AudioSamplesHolder): AudioSamplesHolder
}

internal fun List<MusicEffect>.getFormatters(): Map<ParcelUuid, TrackAudioFormatter> = flatMap { effect ->
    buildList<FormatterInfo> {
        effect.fadeEffect.fadeInDurationMs.let { fadeInDuration ->
            if (fadeInDuration != 0L) {
                add(
                    FormatterInfo(
                        uuid = effect.uuid,
                        startSec = Rational(0L),
                        endSec = Rational(fadeInDuration, 1000L),
                        filterGraph = "afade=t=in:d=${fadeInDuration}ms"
                    )
                )
            }
        }

        effect.fadeEffect.fadeOutDurationMs.let { fadeOutDuration ->
            if (fadeOutDuration != 0L) {
                // The fade-out starts fadeOut before the normal-speed duration, and its window
                // stays open to the end. For example, a 10000 ms duration with a 2000 ms fade
                // gives st=8000ms and startSec 8.
                val timeOut = effect.normalSpeedEffectDurationMs - fadeOutDuration
                add(
                    FormatterInfo(
                        uuid = effect.uuid,
                        startSec = Rational(timeOut, 1000L),
                        endSec = Rational(Long.MAX_VALUE),
                        filterGraph = "afade=t=out:st=${timeOut}ms:d=${fadeOutDuration}ms"
                    )
                )
            }
        }
    }
}.create()

internal fun List<MusicEffect>.getFormatters(speed: Iterable<SpeedTimedEffect>): Map<ParcelUuid, TrackAudioFormatter> =
    speed
        .sortedBy { it.startTotal }
        .flatMap { it.getFormatters(this) }
        .create()

/**
 * Covers positions startWindow..endWindow inclusive. Only the first position starts at startTime
 * and only the last ends at endTime, so windows 1..3 give pos 1 from startTime, pos 2 from 0 to
 * Int.MAX_VALUE ms, and pos 3 up to endTime.
 */
private fun SpeedTimedEffect.getFormatters(audios: List<MusicEffect>) =
    List(endWindow - startWindow + 1) { index ->
        val pos = startWindow + index
        val startMs = if (pos == startWindow) startTime else 0
        val endMs = if (pos == endWindow) endTime else Int.MAX_VALUE
        // Positions outside the music list become null and are dropped.
        if (pos in audios.indices) {
            FormatterInfo(
                uuid = audios[pos].uuid,
                startSec = Rational(startMs.toLong(), 1_000L),
                endSec = Rational(endMs.toLong(), 1_000L),
                filterGraph = "atempo=$speedValue"
            )
        } else {
            null
        }
    }.filterNotNull()

private fun List<FormatterInfo>.create() =
    groupBy { it.uuid }
        .filterValues { it.isNotEmpty() }
        .mapValues {
            AudioFormatterInternal(it.value.sortedBy { item -> item.startSec })
        }
