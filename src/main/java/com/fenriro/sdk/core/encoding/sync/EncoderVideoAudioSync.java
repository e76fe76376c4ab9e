package com.fenriro.sdk.core.encoding.sync;

/**
 * Keeps a producer that runs faster than real time (the trimmer) in step with the encoders: each
 * frame waits until the video and the audio of the previous frame have been encoded.
 * <p>
 * Per frame the producer calls {@link #waitForEncodingReady()}, then {@link #setEncodingStarted()},
 * then hands over its audio and video; the encoders call {@link #setAudioEncoded()} and
 * {@link #setVideoEncoded()}.
 */
public class EncoderVideoAudioSync implements EncoderSync {

    private boolean mVideoEncoded = true;
    private boolean mAudioEncoded = true;

    public synchronized void waitForEncodingReady() {
        while (!(mVideoEncoded && mAudioEncoded)) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public synchronized void setEncodingStarted() {
        mVideoEncoded = false;
        mAudioEncoded = false;
    }

    @Override
    public synchronized void setVideoEncoded() {
        mVideoEncoded = true;
        notifyAll();
    }

    @Override
    public synchronized void setAudioEncoded() {
        mAudioEncoded = true;
        notifyAll();
    }
}
