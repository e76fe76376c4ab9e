package com.fenriro.sdk.core.encoding;

import java.nio.ByteBuffer;

/**
 * Thread that produces the PCM audio of a recording and hands it to the recording's audio
 * {@link Encoder}. When it has nothing more to give it calls
 * {@link EncoderListener#onAudioEncodingFinished()} and ends.
 */
public abstract class AudioEncoderThread extends Thread {

    /**
     * The audio encoder of the recording.
     */
    public interface Encoder {
        /**
         * Encodes the buffer's remaining bytes, PCM in the format of RecordingParams, starting at
         * the given time. Blocks while the codec has no room.
         */
        void encode(ByteBuffer pcm, long presentationTimeUs);
    }

    public interface EncoderListener {
        /**
         * The last audio has been given to the encoder.
         */
        void onAudioEncodingFinished();
    }

    protected final Encoder mEncoder;
    protected final EncoderListener mListener;

    protected AudioEncoderThread(final String name, final Encoder encoder, final EncoderListener listener) {
        super(name);
        mEncoder = encoder;
        mListener = listener;
    }

    /**
     * Asks the thread to give the encoder what it still holds and finish. Threads with an end of
     * their own (export) may finish earlier.
     */
    public void requestStop() {
        interrupt();
    }

    /**
     * Where other threads send audio for this recording, or null when the thread makes all of it.
     */
    public AudioDataSender getAudioSender() {
        return null;
    }
}
