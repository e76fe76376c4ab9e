package com.fenriro.sdk.core.encoding;

import java.util.List;

/**
 * Audio thread for recordings whose audio is sent to them (players, decoders) or captured from
 * the microphone.
 */
public class EncoderAudioSenderThreadFactory implements AudioEncoderThreadFactory {

    private final List<AudioEncodeSourceParams> mSources;

    public EncoderAudioSenderThreadFactory(final List<AudioEncodeSourceParams> sources) {
        mSources = sources;
    }

    @Override
    public AudioEncoderThread startAndGet(final AudioEncoderThread.Encoder encoder,
                                          final AudioEncoderThread.EncoderListener listener) {
        final AudioEncoderThread thread = new EncoderHandlerThreadAudio.EncoderThreadAudio(mSources, encoder, listener);
        thread.start();
        return thread;
    }
}
