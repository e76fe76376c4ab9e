/*
 * Builds ExoPlayer renderers whose audio sink passes decoded PCM through a Sonic processor, which
 * resamples it to the recording sample rate, and then through a tee that hands each buffer to the
 * given listener while passing it on. The factory is itself the sink's processor chain:
 * getAudioProcessors supplies both processors, and the other chain methods leave speed,
 * skip-silence and timing as they are.
 */
package com.fenriro.sdk.ve.pip

import android.content.Context
import com.fenriro.sdk.core.media.RecordingParams
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.audio.AudioCapabilities
import com.google.android.exoplayer2.audio.AudioProcessor
import com.google.android.exoplayer2.audio.DefaultAudioSink
import com.google.android.exoplayer2.audio.SonicAudioProcessor
import com.google.android.exoplayer2.audio.TeeAudioProcessor

/**
 * Used to re-sample audio to require sample rate and extract PCM samples from source
 */
internal class AudioListenerRendererFactory(
    context: Context,
    listener: TeeAudioProcessor.AudioBufferSink
) : DefaultRenderersFactory(context),
    DefaultAudioSink.AudioProcessorChain {

    /**
     * One tee is reused in every processor array this factory returns, so every sink built here
     * reports to the same listener.
     */
    private val teeAudioProcessor = TeeAudioProcessor(listener)

    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
        enableOffload: Boolean
    ): DefaultAudioSink {
        // The builder takes an integer offload mode, so the flag becomes 1 when offload is allowed
        // and 0 otherwise.
        val offload = if (enableOffload) 1 else 0
        return DefaultAudioSink.Builder()
            .setAudioCapabilities(AudioCapabilities.getCapabilities(context))
            .setAudioProcessorChain(this)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .setOffloadMode(offload)
            .build()
    }

    override fun getAudioProcessors(): Array<AudioProcessor> {
        // A new Sonic processor is created on each call, so its sample-rate setting does not carry
        // over between sinks.
        val sonicAudioProcessor = SonicAudioProcessor()
        sonicAudioProcessor.setOutputSampleRateHz(RecordingParams.getAudioSampleRate())

        return arrayOf(sonicAudioProcessor, teeAudioProcessor)
    }

    /**
     * The parameters are returned exactly as requested, and no processor in this chain is
     * configured with them.
     */
    override fun applyPlaybackParameters(playbackParameters: PlaybackParameters): PlaybackParameters {
        return playbackParameters
    }

    override fun applySkipSilenceEnabled(skipSilenceEnabled: Boolean): Boolean {
        return skipSilenceEnabled
    }

    override fun getMediaDuration(playoutDuration: Long): Long {
        return playoutDuration
    }

    /**
     * Nothing is dropped here, so the skipped-frame count is always zero and media duration equals
     * playout duration.
     */
    override fun getSkippedOutputFrameCount(): Long {
        return 0
    }
}
