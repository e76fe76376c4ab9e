/*
 * Builds and starts the audio thread used during export from the music effects and the video's own
 * audio tracks. The effect list puts the music effects first, while the formatter list puts the
 * video audio formatters first, and only those are built with the speed effects.
 */
package com.fenriro.sdk.export.internal

import android.content.Context
import com.fenriro.sdk.core.encoding.AudioEncoderThread
import com.fenriro.sdk.core.encoding.AudioEncoderThreadFactory
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.ve.media.getFormatters

internal class ExportAudioThreadFactory(
    private val context: Context,
    private val audioEffects: List<MusicEffect>,
    private val videoAudios: List<MusicEffect>,
    private val speedEffects: Iterable<SpeedTimedEffect>
) : AudioEncoderThreadFactory {
    override fun startAndGet(encoder: AudioEncoderThread.Encoder, listener: AudioEncoderThread.EncoderListener): AudioEncoderThread {
        return ExportAudioThread(
            context,
            audioEffects + videoAudios,
            encoder,
            listener,
            videoAudios.getFormatters(speedEffects) + audioEffects.getFormatters()
        ).apply {
            // The thread is started before it is returned, so the caller always gets a running
            // thread.
            start()
        }
    }
}
