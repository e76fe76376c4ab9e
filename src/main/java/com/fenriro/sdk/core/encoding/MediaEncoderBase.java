package com.fenriro.sdk.core.encoding;

import android.media.MediaCodec;
import android.util.Log;

import com.fenriro.sdk.core.encoding.sync.EncoderSync;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One MediaCodec encoder of a {@link MediaMuxerWrapper}, writing its output to the wrapper's
 * muxer. Draining and ending are synchronized on the encoder, so they may come from different
 * threads.
 */
abstract class MediaEncoderBase {

    private static final String LOG_TAG = "MediaEncoder";

    /**
     * Wait for one output buffer while draining to the end of stream.
     */
    private static final long DRAIN_TIMEOUT_US = 10_000;

    /**
     * About one second without output ends the wait for the end-of-stream buffer.
     */
    private static final int MAX_END_OF_STREAM_TRIES = 100;

    protected final MediaMuxerWrapper mMuxer;
    protected final EncoderSync mEncoderSync;
    protected MediaCodec mEncoder;

    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private int mTrackIndex = -1;
    private boolean mEndOfStream = false;

    MediaEncoderBase(final MediaMuxerWrapper muxer, final EncoderSync sync) {
        mMuxer = muxer;
        mEncoderSync = sync;
    }

    /**
     * Creates, configures and starts the codec.
     */
    public abstract void prepare() throws IOException;

    protected abstract boolean isVideoEncoder();

    /**
     * Tells the codec that no more input comes. This is the surface-input way, for video.
     */
    protected void signalEndOfInput() {
        mEncoder.signalEndOfInputStream();
    }

    /**
     * Drains what the codec has ready, unless the stream has ended.
     */
    synchronized void frameAvailableSoon() {
        if (!mEndOfStream && mEncoder != null) {
            drainEncoder(DrainMode.AVAILABLE);
        }
    }

    /**
     * Ends the input and drains the codec to its last buffer. Later calls do nothing.
     */
    synchronized void signalEndOfStream() {
        if (mEndOfStream || mEncoder == null) {
            return;
        }
        mEndOfStream = true;
        signalEndOfInput();
        drainEncoder(DrainMode.END_OF_STREAM);
    }

    synchronized boolean isEndOfStream() {
        return mEndOfStream;
    }

    /**
     * Moves the codec's output to the muxer. The first output format adds the track.
     *
     * @return true when at least one sample was written
     */
    boolean drainEncoder(final DrainMode mode) {
        final boolean toEnd = mode == DrainMode.END_OF_STREAM;
        boolean written = false;
        int tries = 0;
        while (true) {
            final int index = mEncoder.dequeueOutputBuffer(mBufferInfo, toEnd ? DRAIN_TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!toEnd || ++tries >= MAX_END_OF_STREAM_TRIES) {
                    if (toEnd) {
                        Log.w(LOG_TAG, "No end of stream from the " + (isVideoEncoder() ? "video" : "audio") + " encoder");
                    }
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat(), isVideoEncoder());
            } else if (index >= 0) {
                final ByteBuffer data = mEncoder.getOutputBuffer(index);
                // Codec config data reaches the muxer through the output format.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                        && mBufferInfo.size > 0 && data != null) {
                    if (mTrackIndex < 0) {
                        throw new IllegalStateException("Encoder output before its format");
                    }
                    data.position(mBufferInfo.offset);
                    data.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, isVideoEncoder(), data, mBufferInfo);
                    written = true;
                }
                mEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
        return written;
    }

    /**
     * Stops and releases the codec.
     */
    public void close() {
        synchronized (this) {
            if (mEncoder == null) {
                return;
            }
            try {
                mEncoder.stop();
            } catch (IllegalStateException e) {
                Log.w(LOG_TAG, "Cannot stop the encoder", e);
            }
            mEncoder.release();
            mEncoder = null;
            mEndOfStream = true;
        }
    }
}
