package com.fenriro.sdk.core.encoding;

/**
 * Makes the audio thread of a recording.
 */
public interface AudioEncoderThreadFactory {

    /**
     * Returns the thread already started.
     */
    AudioEncoderThread startAndGet(AudioEncoderThread.Encoder encoder, AudioEncoderThread.EncoderListener listener);
}
