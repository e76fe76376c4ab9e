package com.fenriro.sdk.core.encoding.sync;

/**
 * Told by the encoders when they have taken in what was last given to them.
 */
public interface EncoderSync {

    void setVideoEncoded();

    void setAudioEncoded();
}
