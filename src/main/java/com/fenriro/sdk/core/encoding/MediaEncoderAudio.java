package com.fenriro.sdk.core.encoding;

import android.media.MediaCodec;

import com.fenriro.sdk.core.encoding.sync.EncoderAudioVideoStartSync;
import com.fenriro.sdk.core.encoding.sync.EncoderSync;
import com.fenriro.sdk.core.media.RecordingParams;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * AAC encoder of a recording, fed with PCM by the recording's audio thread.
 */
class MediaEncoderAudio extends MediaEncoderBase implements AudioEncoderThread.Encoder {

    private static final long INPUT_TIMEOUT_US = 10_000;

    private final EncoderAudioVideoStartSync mStartSync;
    private long mNextPresentationTimeUs;

    MediaEncoderAudio(final MediaMuxerWrapper muxer, final EncoderSync sync, final EncoderAudioVideoStartSync startSync) {
        super(muxer, sync);
        mStartSync = startSync;
    }

    @Override
    public void prepare() throws IOException {
        mEncoder = MediaCodec.createEncoderByType(RecordingParams.getAudioMIME());
        mEncoder.configure(RecordingParams.getAudioFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();
    }

    /**
     * Splits the PCM over the codec's input buffers, each stamped with the time of its first
     * byte. Audio that comes after the end of stream, or that the start sync drops, is not
     * encoded.
     */
    @Override
    public synchronized void encode(final ByteBuffer pcm, final long presentationTimeUs) {
        if (isEndOfStream() || mEncoder == null) {
            return;
        }
        if (mStartSync == null || mStartSync.onAudioFrameReceived(TimeUnit.MICROSECONDS.toNanos(presentationTimeUs))) {
            long timeUs = presentationTimeUs;
            while (pcm.hasRemaining()) {
                final int index = mEncoder.dequeueInputBuffer(INPUT_TIMEOUT_US);
                if (index >= 0) {
                    final ByteBuffer input = mEncoder.getInputBuffer(index);
                    input.clear();
                    final int size = Math.min(input.remaining(), pcm.remaining());
                    final ByteBuffer part = pcm.duplicate();
                    part.limit(part.position() + size);
                    input.put(part);
                    pcm.position(pcm.position() + size);
                    mEncoder.queueInputBuffer(index, 0, size, timeUs, 0);
                    timeUs += RecordingParams.audioBufferPosition2TimeMicroSec(size);
                    mNextPresentationTimeUs = timeUs;
                }
                // Frees input buffers, which the codec returns only once their output is taken.
                drainEncoder(DrainMode.AVAILABLE);
            }
        }
        if (mEncoderSync != null) {
            mEncoderSync.setAudioEncoded();
        }
    }

    @Override
    protected void signalEndOfInput() {
        int index;
        while ((index = mEncoder.dequeueInputBuffer(INPUT_TIMEOUT_US)) < 0) {
            drainEncoder(DrainMode.AVAILABLE);
        }
        mEncoder.queueInputBuffer(index, 0, 0, mNextPresentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Override
    protected boolean isVideoEncoder() {
        return false;
    }
}
