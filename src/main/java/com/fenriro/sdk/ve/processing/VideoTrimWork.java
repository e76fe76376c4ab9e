/*
 * Copies one time range of one source video into an encoder that is already recording, using the
 * caller's GL context, which must be current. process() first decodes the range's audio into a
 * byte buffer, then plays the video decoder from the range start. The frame listener skips frames
 * before the start, uploads each in-range frame to YUV textures and draws it onto the encoder
 * surface, stamped relative to the first kept frame plus the global offset, and sends the audio
 * bytes up to that frame's time. A frame past the end flushes audio to the end time and stops the
 * decoder, and getTimeOffset() then reports the length written or null.
 */
package com.fenriro.sdk.ve.processing;

import android.content.Context;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;
import android.util.Size;

import com.fenriro.sdk.core.Rotation;
import com.fenriro.sdk.core.domain.Rational;
import com.fenriro.sdk.core.encoding.AudioDataSender;
import com.fenriro.sdk.core.encoding.AudioEncodeData;
import com.fenriro.sdk.core.encoding.AudioEncodeSourceParams;
import com.fenriro.sdk.core.encoding.MediaMuxerWrapper;
import com.fenriro.sdk.core.encoding.sync.EncoderVideoAudioSync;
import com.fenriro.sdk.core.ext.CoreTimeUtils;
import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.core.gl.GlViewport;
import com.fenriro.sdk.core.gl.WindowSurface;
import com.fenriro.sdk.core.media.RecordingParams;
import com.fenriro.sdk.core.media.SimpleAudioSamplesHolder;
import com.fenriro.sdk.ve.data.VideoDrawParams;
import com.fenriro.sdk.ve.ext.TimeUtils;
import com.fenriro.sdk.ve.gl.GLSimpleDrawer;
import com.fenriro.sdk.ve.media.AudioDecodeWork;
import com.fenriro.sdk.ve.media.DecodeParams;
import com.fenriro.sdk.ve.media.DecoderOutputBuffer;
import com.fenriro.sdk.ve.media.MediaDecoder;
import com.fenriro.sdk.ve.media.MediaGLUtils;
import com.fenriro.sdk.ve.media.VideoDecoder;
import com.fenriro.sdk.ve.media.VideoDecoderFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import kotlin.ranges.LongRange;

/**
 * A class that executes one trim operation
 */
public class VideoTrimWork {

    final static String TAG = "VideoTrimWork";
    /**
     * Upper bound, in bytes, on each audio chunk handed to the sender; longer runs are split into
     * pieces of this size.
     */
    private static final int MAX_BUFFER_SIZE = 20 * 1024; // 20 kB
    /**
     * GL texture names for the YUV planes; they are recreated whenever the decoder reports a new
     * format and deleted at the end of process().
     */
    private final int[] mTextures = new int[3];
    private final Context mContext;
    private final Uri mSourceUri;
    private final GLSimpleDrawer mDrawer;
    private final EncoderVideoAudioSync mEncoderSync;
    private final AudioEncodeSourceParams mAudioEncodeSourceParams;
    private final AudioDataSender mAudioSender;
    private final GlViewport mViewport;
    private final VideoDrawParams mDrawParams;
    private final long mGlobalOffset;
    private final long mStartCropNs;
    private final long mEndCropNs;

    private final VideoDecoderFactory mVideoDecoderFactory;

    /**
     * Used only to add one frame's duration in getTimeOffset(); replaced by the fps the decoder
     * reports in onMetaReceived.
     */
    private long mFrameRate = 30;

    private ByteBuffer mAudioBuffer;
    /**
     * Presentation time of the first frame at or after the start crop. It stays null until such a
     * frame arrives, and is forced back to null when decoding fails so that getTimeOffset()
     * returns null.
     */
    private Long mFirstFrameTimeNs;
    private long mLastFrameTimeNs;
    private VideoDecoder mPlayerVideo;
    /**
     * Set from the frame callback when the muxer rejects a frame; process() treats it like an
     * unfinished decode.
     */
    private volatile boolean mIsFailed = false;

    private final VideoDecoder.FormatListener mVideoDecoderFormatListener =
            new VideoDecoder.FormatListener() {
                @Override
                public VideoDecoder.FormatListener.FormatDrawParams requestDrawParams() {
                    // Gives the decoder the draw params together with the output size, so it can
                    // fit the source frame to the output.
                    return new VideoDecoder.FormatListener.FormatDrawParams(
                            mDrawParams,
                            new Size(
                                    mViewport.getWidth(),
                                    mViewport.getHeight()
                            )
                    );
                }

                @Override
                public void onVideoFormatLoaded(final DecodeParams format) {
                    // The range's own rotation is applied on top of the stream's format before
                    // textures are sized for it.
                    format.applyExternalRotate(rotation.getAngle());
                    // Old textures are deleted before new ones are made. On the first call the
                    // names are still 0, which glDeleteTextures ignores.
                    GLES30.glDeleteTextures(mTextures.length, mTextures, 0);
                    BnBGLUtils.makeYUVTextures(mTextures);
                    MediaGLUtils.createTextureStorage(format, mTextures);
                }

                @Override
                public void onSeekPerformed(final long startTimeUs) {
                    // stub
                }

                @Override
                public void onMetaReceived(final LongRange cropRangeUs, final int fps) {
                    // Only the frame rate is kept; the crop range reported here is not used.
                    mFrameRate = fps;
                }
            };
    private final DecoderOutputBuffer.FrameListener mVideoDecoderFrameListener =
            new DecoderOutputBuffer.FrameListener() {

                // Byte position in mAudioBuffer up to which audio has already been sent, starting
                // at 0 for each VideoTrimWork.
                private int mLocalAudioPosition;

                @Override
                public void onVideoBufferDecoded(final DecodeParams format, final int dataIndex,
                                                 final ByteBuffer buffer, final long presentationTimeUs,
                                                 final int flags) {
                    long presentationTimeNs = CoreTimeUtils.micro2nano(presentationTimeUs);
                    // The first frame at or after the start crop becomes the zero point for both
                    // video and audio timestamps of this range.
                    if ((presentationTimeNs >= mStartCropNs) && (mFirstFrameTimeNs == null)) {
                        mFirstFrameTimeNs = presentationTimeNs;
                    }
                    if (mFirstFrameTimeNs == null) {
                        // Frames decoded before the start crop, which seeking can produce, are
                        // released without drawing.
                        mPlayerVideo.releaseBuffer(dataIndex);
                    }
                    else if (presentationTimeNs > mEndCropNs) {
                        // The frame past the end is not drawn, but audio is sent up to the exact
                        // end crop time so the audio length matches the range.
                        processAudio(mEndCropNs, false);
                        mPlayerVideo.requestStop();
                        mPlayerVideo.releaseBuffer(dataIndex);
                    } else {
                        MediaGLUtils.updateTexturesData(format, mTextures, buffer);
                        mPlayerVideo.releaseBuffer(dataIndex);

                        // Waits until the encoder accepts a new frame and marks it started. Each
                        // frame must then report audio, either by sending bytes or through
                        // setAudioEncoded, before encoding proceeds.
                        mEncoderSync.waitForEncodingReady();
                        mEncoderSync.setEncodingStarted();

                        if (!audioEncodeData.isEmpty()) {
                            processAudio(presentationTimeNs, true);
                        } else {
                            mEncoderSync.setAudioEncoded();
                        }

                        mLastFrameTimeNs = presentationTimeNs;
                        // Binding framebuffer 0 targets the window surface, which is the encoder
                        // input, in case the drawer left another framebuffer bound.
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                        mViewport.setGLViewport();
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                        mDrawer.draw(format, mTextures);

                        // Output time is the time elapsed since this range's first kept frame plus
                        // the offset of earlier ranges. Example: a frame at 1.5 s in a range that
                        // started at 1.0 s, with a 2.0 s offset, is stamped at 2.5 s.
                        inputWindowSurface.setPresentationTime(
                                (presentationTimeNs - mFirstFrameTimeNs) + mGlobalOffset
                        );
                        inputWindowSurface.swapBuffers();

                        try {
                            muxer.frameAvailableSoon();
                        }
                        catch (IllegalStateException ex) {
                            mIsFailed = true;
                            mPlayerVideo.requestStop();
                        }
                    }
                }

                private void processAudio(final long presentationTimeNs, final boolean
                        processAllAvailable) {

                    int bufferSize;

                    if (processAllAvailable) {
                        // Frame-driven calls use a block of 2048 bytes per channel, while the end
                        // flush uses one sample frame's bytes, so the final position is set more
                        // finely. Both sizes are passed to audioTimeNanoSec2BufferPositionBlocked
                        // together with the time elapsed since the first frame.
                        bufferSize = RecordingParams.getChannelCount() * 2048;
                    } else {
                        bufferSize = RecordingParams.getAudioFormatBytes()
                                * RecordingParams.getChannelCount();
                    }

                    try {
                        int localAudioPos = TimeUtils.audioTimeNanoSec2BufferPositionBlocked(
                                presentationTimeNs - mFirstFrameTimeNs, bufferSize
                        );
                        // Only the bytes between the last sent position and the new one are sent;
                        // when the position has not moved, the encoder is told audio for this
                        // frame is done so it does not wait.
                        int newBytes = localAudioPos - mLocalAudioPosition;
                        if (newBytes > 0) {
                            sendAudioData(mAudioBuffer, mLocalAudioPosition, newBytes);
                            mLocalAudioPosition = localAudioPos;
                        } else {
                            mEncoderSync.setAudioEncoded();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, " Audio Error = " + e.getMessage());
                        // On any audio error, one zero-filled sample frame is sent at the same
                        // output time as the video frame instead of the decoded bytes.
                        ByteBuffer byteBuffer = ByteBuffer.allocate(RecordingParams.getAudioFormatBytes() * RecordingParams.getChannelCount());
                        sendAudioData(byteBuffer, mGlobalOffset + (presentationTimeNs - mFirstFrameTimeNs));
                    }
                }
            };
    private final AudioEncodeData audioEncodeData;
    private final Rotation rotation;

    /**
     * Splits the range starting at pos into chunks of at most MAX_BUFFER_SIZE, each stamped with
     * the global offset plus the time of its byte position. Example: 50,000 bytes from 0 go as
     * 20,480 at 0, 20,480 at 20,480 and 9,040 at 40,960. A null buffer only marks the audio as
     * encoded.
     */
    private void sendAudioData(final ByteBuffer buffer,
                               final int pos,
                               final int newBytes
    ) {
        if (buffer != null) {
            int leftBytes = newBytes;
            int iterBytesPos = pos;
            while (leftBytes > MAX_BUFFER_SIZE) {
                long presentationTimeNs = mGlobalOffset + RecordingParams.audioBufferPosition2TimeNanoSec(
                        iterBytesPos);
                ByteBuffer newBuffer = getNewBufferFromPosition(buffer, iterBytesPos, MAX_BUFFER_SIZE);
                leftBytes -= MAX_BUFFER_SIZE;
                iterBytesPos += MAX_BUFFER_SIZE;
                sendAudioData(newBuffer, presentationTimeNs);
            }
            long presentationTimeNs = mGlobalOffset + RecordingParams.audioBufferPosition2TimeNanoSec(
                    iterBytesPos);
            ByteBuffer newBuffer = getNewBufferFromPosition(buffer, iterBytesPos, leftBytes);
            sendAudioData(newBuffer, presentationTimeNs);
        } else {
            mEncoderSync.setAudioEncoded();
        }
    }

    /**
     * Moves the source buffer's position to pos, then returns a slice that shares its bytes,
     * limited to newBytes or to what remains after pos, whichever is smaller. Calling position
     * through Buffer binds to the method that exists on every Java runtime.
     */
    public static ByteBuffer getNewBufferFromPosition(final ByteBuffer buffer,
                                                      final int pos,
                                                      final int newBytes) {
        ((Buffer) buffer).position(pos);
        ByteBuffer newBuffer = buffer.slice();
        ((Buffer) newBuffer).limit(Math.min(newBytes, newBuffer.limit()));
        return newBuffer;
    }

    private void sendAudioData(final ByteBuffer buffer,
                               final long presentationTimeNs) {
        // Sender and source params are both null when audio was removed, so audio calls are then
        // silently skipped.
        if (mAudioSender != null && mAudioEncodeSourceParams != null) {
            mAudioSender.sendAudioData(
                    mAudioEncodeSourceParams.getId(),
                    new SimpleAudioSamplesHolder(
                            new Rational(
                                    presentationTimeNs,
                                    CoreTimeUtils.second2nano(1d)
                            ),
                            buffer
                    )
            );
        }
    }

    private final WindowSurface inputWindowSurface;
    private final MediaMuxerWrapper muxer;

    public VideoTrimWork(final Context context,
                         final VideoDecoderFactory videoDecoderFactory,
                         final long globalOffset,
                         final long startCropNs, final long endCropNs,
                         final AudioEncodeData audioEncodeData,
                         final Uri sourceUri,
                         final MediaMuxerWrapper mediaMuxerWrapper,
                         final WindowSurface inputWindowSurface,
                         final EncoderVideoAudioSync encoderSync,
                         final GLSimpleDrawer drawer,
                         final Size size,
                         final Rotation rotation,
                         final VideoDrawParams drawParams
    ) {
        this.mVideoDecoderFactory = videoDecoderFactory;
        this.mGlobalOffset = globalOffset;
        this.mStartCropNs = startCropNs;
        this.mEndCropNs = endCropNs;
        this.mContext = context;
        this.mSourceUri = sourceUri;
        this.inputWindowSurface = inputWindowSurface;
        this.muxer = mediaMuxerWrapper;
        this.mDrawer = drawer;
        this.mEncoderSync = encoderSync;
        // Only the first audio source is used; it is the id under which decoded bytes are sent.
        this.mAudioEncodeSourceParams = audioEncodeData.isEmpty() ? null :
                audioEncodeData.getSources().get(0);
        this.mViewport = new GlViewport(0, 0, size.getWidth(), size.getHeight());
        this.mDrawParams = drawParams;
        this.mAudioSender = !audioEncodeData.isEmpty() ? mediaMuxerWrapper.getAudioSender() : null;
        this.audioEncodeData = audioEncodeData;
        this.rotation = rotation;
    }

    /**
     * Must run on the thread whose GL context is current on the encoder surface, because the
     * decoder callbacks issue GL calls. It returns after the decoder has played through the range
     * or stopped.
     */
    public void process() {
        try {
            if (mAudioEncodeSourceParams != null) {
                // Only the cropped span of the source's audio is decoded, so byte position 0 of
                // mAudioBuffer lines up with the start crop.
                mAudioBuffer = AudioDecodeWork.decode(
                        mContext,
                        mSourceUri,
                        AudioDecodeWork.Mode.NORMALIZED,
                        new Rational(mStartCropNs, CoreTimeUtils.second2nano(1d)),
                        new Rational(mEndCropNs, CoreTimeUtils.second2nano(1d))
                ).getByteBuffer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When audio decoding failed or audio is removed, a buffer sized for the crop length is
        // used instead, so the frame callbacks always have a buffer.
        if (mAudioBuffer == null) {
            mAudioBuffer = TimeUtils.allocateUsualAudioBuffer(mEndCropNs - mStartCropNs);
        }

        mPlayerVideo = mVideoDecoderFactory.getVideoDecoder(
                mContext,
                mSourceUri,
                new DecoderOutputBuffer(mVideoDecoderFrameListener),
                mVideoDecoderFormatListener
        );
        // Seeking is in microseconds; frames decoded before the start crop are dropped in the
        // frame listener.
        mPlayerVideo.seekTo(CoreTimeUtils.nano2micro(mStartCropNs));
        final MediaDecoder.PlayResult playResult = mPlayerVideo.play();
        mPlayerVideo.clear();


        // A decoder that stopped because of the end crop still counts as finished here; any other
        // result or a rejected frame makes getTimeOffset() return null.
        if (playResult != MediaDecoder.PlayResult.FINISHED || mIsFailed) {
            Log.e(TAG, "Cannot create video. Reason: cannot decode video");
            mFirstFrameTimeNs = null;
        }

        GLES30.glDeleteTextures(mTextures.length, mTextures, 0);
        // Errors after deleting textures are only checked, without throwing, so cleanup cannot
        // fail the range.
        BnBGLUtils.checkGlErrorNoException("Clear YUV Textures");
    }

    public Long getTimeOffset() {
        if (mFirstFrameTimeNs == null) {
            return null;
        }
        else {
            // Adds one frame duration so the next range starts a frame after this range's last
            // frame. Example: at 30 fps this adds 1,000,000,000 / 30 = 33,333,333 ns.
            return (mLastFrameTimeNs - mFirstFrameTimeNs) + TimeUnit.SECONDS.toNanos(1) / mFrameRate;
        }
    }

}
