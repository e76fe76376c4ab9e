package com.fenriro.sdk.core.encoding;

import android.os.ParcelUuid;

import java.util.UUID;

/**
 * One audio source of a recording. Its id tags the samples it sends through an
 * {@link AudioDataSender}.
 */
public abstract class AudioEncodeSourceParams {

    private final ParcelUuid mId = new ParcelUuid(UUID.randomUUID());

    private AudioEncodeSourceParams() {
    }

    public ParcelUuid getId() {
        return mId;
    }

    public boolean isMicUsed() {
        return false;
    }

    /**
     * The microphone, captured by the encoder's audio thread itself.
     */
    public static final class Mic extends AudioEncodeSourceParams {
        private final boolean mEnableEchoCanceler;

        public Mic(final boolean enableEchoCanceler) {
            mEnableEchoCanceler = enableEchoCanceler;
        }

        public boolean isEchoCancelerEnabled() {
            return mEnableEchoCanceler;
        }

        @Override
        public boolean isMicUsed() {
            return true;
        }
    }

    /**
     * PCM buffers pushed by a player or a decoder through the recording's AudioDataSender.
     */
    public static final class BufferAudio extends AudioEncodeSourceParams {
    }
}
