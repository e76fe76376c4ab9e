/*
 * Decodes the video track of a URI with MediaCodec, fed by an FFmpeg-backed extractor, and
 * delivers frames either to a Surface or as ByteBuffers to a listener. play() lazily builds the
 * extractor, reports track metadata to the format listener, builds DecodeParams and the codec,
 * then runs the decode loop on the calling thread until end of stream or a stop request. seekTo
 * and requestStop may be called from another thread: they only set volatile fields, which the loop
 * checks at the top of each pass. clear() drops extractor and decoder, so the next play() rebuilds
 * both from the source URI.
 */
package com.fenriro.sdk.ve.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenriro.sdk.core.media.MediaUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import kotlin.ranges.LongRange;

public class AndroidMovieDecoder implements VideoDecoder, AudioDecoder {

    private static final String TAG = "AndroidMovieDecoder";
    // DecoderOutputSurface to notify about new decoded frames only

    @Nullable
    private final Surface mOutputSurface;

    /**
     * Non-null only for surface output. lock() is taken before a frame is released to the surface,
     * and awaitFrameReceive() blocks until that frame arrives.
     */
    @Nullable
    private final DecoderOutputSurface.SurfaceOutputLock mOutputSurfaceLock;

    /**
     * Receives each frame's presentation time just before the frame is released to the surface, so
     * the consumer can pair the frame with its timestamp.
     */
    @Nullable
    private final DecoderOutputSurface.TimestampRetriever mSurfaceTimestampRetriever;

    /**
     * Non-null only for buffer output. It gets each decoded ByteBuffer with its codec buffer
     * index, and the codec buffer stays held until that index comes back through releaseBuffer.
     */
    @Nullable
    private final DecoderOutputBuffer.FrameListener mVideoDecoderFrameListener;

    // Request that the decoder to stop.
    private volatile boolean mIsStopRequested;

    private final VideoDecoder.FormatListener mVideoDecoderFormatListener;

    private FFmpegMediaExtractor mExtractor;
    private MediaCodec mDecoder = null;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    /**
     * Shared by seekTo and the loop, which reads the target and resets it to -1 under the same
     * permit, so a request arriving in between is not wiped by the reset.
     */
    private final Semaphore mSeekPositionSemaphore = new Semaphore(1);

    /**
     * Presentation time of the last decoded non-empty frame, -1 before any. It is compared with a
     * new seek target to decide whether the extractor must reposition.
     */
    private volatile long mLatestDecodedPositionUs = -1;
    /**
     * Its last value clamps seek targets.
     */
    private LongRange mVideoDurationRange;

    /**
     * Key frame times in microseconds. The binarySearch calls below assume ascending order, and an
     * empty list forces every seek to reposition the extractor.
     */
    private List<Long> mVideoKeyFrameTimestamps = new ArrayList<>();

    /**
     * -1 means no pending seek.
     */
    private volatile long mSeekPositionUs = -1;

    /**
     * Built in play() from the track format and updated in place on each output format change, so
     * listeners and frame callbacks see the current layout.
     */
    private DecodeParams mVideoDecodeParams;

    @NonNull
    private final Context mContext;

    @NonNull
    private final Uri mSourceUri;

    /**
     * Builds a video-only decoder: the audio listeners and audio format are passed as null.
     */
    public static AndroidMovieDecoder getVideoDecoder(@NonNull Context context,
                                                      @NonNull Uri sourceUri,
                                                      @NonNull DecoderOutputConfig outputConfig,
                                                      @NonNull VideoDecoder.FormatListener formatListener) {
        return new AndroidMovieDecoder(
                context,
                sourceUri,
                outputConfig,
                formatListener,
                null,
                null,
                null,
                true
        );
    }

    /**
     * Only the fields matching the output config type are set and the rest stay null. That null
     * pattern later picks the surface path or the buffer path. An unknown config leaves both null,
     * so decoded buffers are released without delivery.
     */
    private AndroidMovieDecoder(@NonNull Context context,
                                @NonNull Uri sourceUri,
                                DecoderOutputConfig videoOutput,
                                @Nullable VideoDecoder.FormatListener videoDecoderFormatListener,
                                @Nullable AudioDecoder.FormatListener audioDecoderFormatListener,
                                @Nullable AudioDecoder.FrameListener audioDecoderFrameListener,
                                @Nullable AudioDecoder.Format audioOutputFormat,
                                boolean isAudioWaitForNewBuffersEnabled) {
        mContext = context;
        mSourceUri = sourceUri;
        this.mVideoDecoderFormatListener = videoDecoderFormatListener;

        // setup output for video decoder
        if (videoOutput instanceof DecoderOutputSurface) {
            DecoderOutputSurface surfaceOutput = (DecoderOutputSurface) videoOutput;
            mOutputSurface = surfaceOutput.getSurface();
            mOutputSurfaceLock = surfaceOutput.getLock();
            mSurfaceTimestampRetriever = surfaceOutput.getTimestampRetriever();
            mVideoDecoderFrameListener = null;
        } else if (videoOutput instanceof DecoderOutputBuffer) {
            DecoderOutputBuffer bufferOutput = (DecoderOutputBuffer) videoOutput;
            mVideoDecoderFrameListener = bufferOutput.getCallback();
            mOutputSurface = null;
            mSurfaceTimestampRetriever = null;
            mOutputSurfaceLock = null;
        } else {
            mVideoDecoderFrameListener = null;
            mOutputSurface = null;
            mOutputSurfaceLock = null;
            mSurfaceTimestampRetriever = null;
        }
    }

    @Override
    public void requestStop() {
        // Only sets the flag. The loop returns at the start of its next pass and releases neither
        // codec nor extractor.
        mIsStopRequested = true;
    }

    @Override
    public void clear() {
        // Nulling both makes the next play() rebuild them from the source URI.
        try {
            if (mExtractor != null) {
                mExtractor.release();
                mExtractor = null;
            }
            if (mDecoder != null) {
                mDecoder.release();
                mDecoder = null;
            }
        } catch (Exception ex) {
            Log.w(TAG, "Error while releasing decoder", ex);
        }
    }

    @Override
    public void seekTo(long seekPositionUs) {
        // The acquire is uninterruptible, so the request is stored even if the caller is
        // interrupted. A second call before the loop runs overwrites the first.
        mSeekPositionSemaphore.acquireUninterruptibly();
        mSeekPositionUs = seekPositionUs;
        mSeekPositionSemaphore.release();
    }

    @Override
    public void releaseBuffer(int bufferId) {
        // -1 means no buffer. After clear() the decoder is null, so a late release does nothing.
        if (bufferId == -1) return;
        if (mDecoder != null) {
            mDecoder.releaseOutputBuffer(bufferId, true);
        }
    }

    @Override
    public MediaDecoder.PlayResult play() {
        // Cleared on every play(), so a stop requested during an earlier run does not end this one
        // at once.
        mIsStopRequested = false;
        // Setup runs only on the first play() or after clear() or a failed setup. Otherwise the
        // loop resumes with the existing extractor, decoder and params.
        if (mExtractor == null) {
            try {
                // Compared by reference with Uri.EMPTY. That URI throws FileNotFoundException,
                // which the IOException handler turns into FAILED.
                if (mSourceUri != Uri.EMPTY) {
                    mExtractor = FFmpegMediaExtractor.getInstance(mContext, mSourceUri, true);
                } else {
                    throw new FileNotFoundException("Unable to read " + mSourceUri);
                }
                if (mExtractor == null) {
                    throw new IOException("Failed to instantiate extractor");
                }
                MediaFormat format = mExtractor.getTrackFormat();
                mVideoDurationRange = MediaFrameTimestampsProvider.getRangeFor(mSourceUri, mExtractor);
                // Falls back to 30 when the format has no frame rate key or the helper returns -1.
                // Fractional rates are truncated, so 29.97 becomes 29.
                int mediaFrameRate = 30;
                if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    float frameRate = MediaUtils.extractMediaFrameRate(format);
                    if (frameRate != -1.0f) {
                        mediaFrameRate = (int) frameRate;
                    }
                }
                // The listener gets duration and frame rate before it is asked for the draw params
                // used to build DecodeParams.
                mVideoDecoderFormatListener.onMetaReceived(mVideoDurationRange,
                        mediaFrameRate);
                VideoDecoder.FormatListener.FormatDrawParams formatDrawParams =
                        mVideoDecoderFormatListener.requestDrawParams();
                mVideoDecodeParams = new DecodeParams(format,
                        formatDrawParams.getDrawParams(), formatDrawParams.getDrawSize());
                mVideoKeyFrameTimestamps = MediaFrameTimestampsProvider.getKeyFramesFor(mSourceUri, mExtractor);
            } catch (IOException ioe) {
                Log.w(TAG, "Error!", ioe);
                // Nulling the extractor makes the next play() retry the whole setup.
                mExtractor = null;
                return MediaDecoder.PlayResult.FAILED;
            }
        }

        if (mDecoder == null) {
            try {
                MediaFormat format = mExtractor.getTrackFormat();
                mDecoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                // Without a surface, the codec is asked for semi-planar YUV output, the layout
                // DecodeParams sizes as width × height × 3/2.
                if (mOutputSurface == null) {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                }
                // A null surface makes the codec produce ByteBuffer output, which handleOutputData
                // reads.
                mDecoder.configure(format, mOutputSurface, null, 0);
                mDecoder.start();
            } catch (IOException | MediaCodec.CodecException ioe) {
                Log.w(TAG, "Error!", ioe);
                // createDecoderByType may have succeeded before configure or start threw. That
                // codec is released so no half-configured instance is kept.
                if (mDecoder != null) {
                    mDecoder.release();
                }
                mDecoder = null;
                return MediaDecoder.PlayResult.FAILED;
            }
        }

        try {
            // Any exception in the loop, including codec errors, turns into FAILED, while
            // extractor and decoder stay allocated.
            doExtract(mExtractor, mDecoder);
        } catch (Exception ex) {
            Log.w(TAG, "Error!", ex);
            return MediaDecoder.PlayResult.FAILED;
        }

        // Also returned when the loop ended on a stop request, not only at end of stream.
        return MediaDecoder.PlayResult.FINISHED;
    }

    @SuppressLint("LogNotTimber")
    private void doExtract(FFmpegMediaExtractor extractor, MediaCodec decoder) {
        // A zero timeout makes both dequeue calls poll without blocking, so every pass quickly
        // reaches the stop and seek checks.
        final int timeoutUs = 0;
        boolean outputDone = false;
        boolean inputDone = false;
        while (!outputDone) {
            // If we're asked to stop, don't do any more work.
            if (mIsStopRequested) {
                return;
            }

            // The volatile field is checked first, so the semaphore is taken only when a seek is
            // pending.
            if (mSeekPositionUs != -1) {
                mSeekPositionSemaphore.acquireUninterruptibly();
                try {

                    // Clamped to the end of the duration range: seeking to 12_000_000 in a range
                    // ending at 10_000_000 seeks to 10_000_000.
                    long adjustedSeekRequestPosition = Math.min(mSeekPositionUs, mVideoDurationRange.getLast());

                    // Skip the extractor seek only when moving forward within the same key frame interval
                    boolean needStartReading =
                            mLatestDecodedPositionUs >= adjustedSeekRequestPosition ||
                                    mVideoKeyFrameTimestamps.isEmpty() ||
                                    Collections.binarySearch(mVideoKeyFrameTimestamps, adjustedSeekRequestPosition)
                                            != Collections.binarySearch(mVideoKeyFrameTimestamps, mLatestDecodedPositionUs);

                    // The extractor is skipped only for a forward move that stays in the same key
                    // frame interval. With keys [0, 2_000_000, 4_000_000] and latest 2_500_000,
                    // both searches give -3 for a target of 3_500_000, so decoding just continues.
                    // A target of 4_500_000 gives -4 and repositions. Backward or equal targets
                    // always reposition. A flush drops codec input and output from the old
                    // position, and inputDone is reset so reading resumes after an earlier end of
                    // stream.
                    if (needStartReading) {
                        extractor.seekTo(adjustedSeekRequestPosition);
                        decoder.flush();
                        inputDone = false;
                    }
                    // Reports the unclamped request whether or not the extractor moved. When it
                    // did not move, frames before the target are still decoded and delivered.
                    mVideoDecoderFormatListener.onSeekPerformed(mSeekPositionUs);
                    mSeekPositionUs = -1;
                } finally {
                    mSeekPositionSemaphore.release();
                }
            }

            if (!inputDone) {
                // A negative index means no input buffer is free, and this pass only drains
                // output.
                int inputBufIndex = decoder.dequeueInputBuffer(timeoutUs);
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuf = decoder.getInputBuffer(inputBufIndex);
                    if (inputBuf != null) {
                        int chunkSize = extractor.readSampleData(inputBuf);
                        // A negative size marks the end of input. One empty buffer flagged
                        // end-of-stream is queued, and no more input is read until a seek resets
                        // inputDone.
                        if (chunkSize < 0) {
                            // End of stream -- send empty frame with EOS flag set.
                            decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // The sample time becomes the frame's presentation time, and advance()
                            // moves to the next sample only after the data is queued.
                            decoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
                                    extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
            }

            // Other negative codes, such as try-again-later, are ignored, and the loop polls
            // again.
            int decoderStatus = decoder.dequeueOutputBuffer(mBufferInfo, timeoutUs);
            // The shared DecodeParams takes the new stride, slice height, container size and color
            // format before any buffer of that format is handled, so size checks use the new
            // layout.
            if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = decoder.getOutputFormat();
                mVideoDecodeParams.loadMediaFormat(format);
                mVideoDecoderFormatListener.onVideoFormatLoaded(mVideoDecodeParams);
            } else if (decoderStatus >= 0) {
                // The end-of-stream buffer is still handled, so its data, if any, is delivered
                // before the loop ends.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputDone = true;
                }
                handleOutputData(decoder, decoderStatus);
            }
        }
    }

    @SuppressLint("LogNotTimber")
    private void handleOutputData(final MediaCodec decoder, final int decoderStatus) {
        // Zero-size buffers, such as an empty end-of-stream marker, are released without rendering
        // or delivery.
        boolean doRender = (mBufferInfo.size != 0);

        if (mOutputSurface != null) {
            // As soon as we call releaseOutputBuffer, the buffer will be forwarded
            // to SurfaceTexture to convert to a texture. The API doesn't guarantee
            // that the texture will be available before the call returns, so we
            // need to wait for the onFrameAvailable callback to fire.  If we don't
            // wait, we risk rendering from the previous frame.
            if (doRender) {
                // The order matters: lock, publish the timestamp, release to the surface, then
                // wait. The consumer sees the timestamp of the frame it receives, and the loop
                // cannot release another frame before this one arrives.
                mOutputSurfaceLock.lock();
                mLatestDecodedPositionUs = mBufferInfo.presentationTimeUs;
                mSurfaceTimestampRetriever.setLatestFrameTimestampUs(mLatestDecodedPositionUs);
                decoder.releaseOutputBuffer(decoderStatus, true);
                mOutputSurfaceLock.awaitFrameReceive();
            } else {
                decoder.releaseOutputBuffer(decoderStatus, false);
            }
        } else {
            try {
                ByteBuffer byteBuffer = decoder.getOutputBuffer(decoderStatus);
                // Null or empty output buffers go straight back to the codec.
                if (((byteBuffer == null) || (doRender == false))) {
                    decoder.releaseOutputBuffer(decoderStatus, doRender);
                } else {
                    // Delivery needs at least container width × height × 3/2 bytes. For a
                    // 1920×1088 container that is 3_133_440, so shorter buffers, or a missing
                    // listener, are released and dropped.
                    if ((mVideoDecoderFrameListener != null) && (byteBuffer.remaining() >= mVideoDecodeParams.getNormalDataSize())) {
                        mVideoDecoderFrameListener.onVideoBufferDecoded(mVideoDecodeParams, decoderStatus, byteBuffer, mBufferInfo.presentationTimeUs, mBufferInfo.flags);
                    } else {
                        decoder.releaseOutputBuffer(decoderStatus, false);
                    }
                    // The position advances even for dropped frames, so seek decisions use the
                    // latest decoded time, not the latest delivered one.
                    mLatestDecodedPositionUs = mBufferInfo.presentationTimeUs;
                }
            } catch (Exception e) {
                // The exception is logged and swallowed, so the decode loop keeps running.
                Log.e(TAG, " MOVIE.PLAYER onBufferDecoded VIDEO =  ERROR = " + e.getMessage());
            }
        }
    }
}
