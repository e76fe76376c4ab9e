/*
 * Splits native audio output into byte packets: processArrays hands the whole input buffer, viewed
 * as 16-bit samples, to the native realTimeProcessBuffer. It then cuts the returned buffer into
 * slices of at most segmentSize bytes and appends them to the caller's list.
 */
package com.fenriro.sdk.core.encoding;

import com.fenriro.sdk.core.media.RecordingParams;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.List;

public class CoreAudioProcessor {

    private CoreAudioProcessor(){

    }

    public static void processArrays(final int decoderIndex, final List<ByteBuffer> audios, final
    ByteBuffer audio, boolean isEndOfStream) {
        // Integer division rounds down, so segmentSize is the sample rate trimmed to a multiple of
        // the format byte count. For example, 44101 / 2 = 22050 gives 44100 bytes.
        final int segments = RecordingParams.getAudioSampleRate() / RecordingParams.getAudioFormatBytes();
        final int segmentSize = segments * RecordingParams.getAudioFormatBytes();

        ((Buffer) audio).rewind();
        // After the rewind, the short view covers the whole byte buffer. Its capacity is half the
        // byte count, and an odd trailing byte is dropped.
        ShortBuffer audio_sb = audio.asShortBuffer();

        ByteBuffer returnProcessData;
        returnProcessData = realTimeProcessBuffer
                (decoderIndex, audio_sb.capacity(), audio_sb, isEndOfStream);

        // A null result adds nothing to the list.
        if(returnProcessData != null) {
            ((Buffer) returnProcessData).rewind();
            while (returnProcessData.hasRemaining()) {
                int packetSize = Math.min(segmentSize, returnProcessData.remaining());
                // Each packet is a slice sharing content with the native buffer. The last packet
                // may be shorter than segmentSize.
                ByteBuffer buffer_packet = returnProcessData.slice();
                ((Buffer) buffer_packet).limit(packetSize);
                ((Buffer) returnProcessData).position(returnProcessData.position() + packetSize);
                audios.add(buffer_packet);
            }
        }
    }

    public static native int initRealtimeProcessor(int sampleRate, int channelCount, float pitchSemi);
    public static native ByteBuffer realTimeProcessBuffer(int decoderIndex, int bufferSize, ShortBuffer shortBuffer, boolean isEOS);
}
