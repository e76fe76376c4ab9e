package com.fenriro.sdk.ve.media

import com.fenriro.sdk.core.media.AudioSamplesHolder
import com.fenriro.sdk.ve.processing.FFmpeg

/**
 * The formatter of one track: each buffer goes through the formatters whose window holds its
 * time, in the order of their windows.
 */
internal class AudioFormatterInternal(infos: List<FormatterInfo>) : TrackAudioFormatter {

    private val formatters = infos.map { FormatterData(it.startSec, it.endSec, SingleAudioFormatter(it.filterGraph)) }

    override fun format(ffmpeg: FFmpeg, samples: AudioSamplesHolder): AudioSamplesHolder =
        formatters
            .filter { samples.timestampSec >= it.startSec && samples.timestampSec < it.endSec }
            .fold(samples) { holder, data -> data.formatter.format(ffmpeg, holder) }
}
