/*
 * Runs one recording session: prepareRecord builds a MediaMuxerWrapper from the stored file name,
 * speed, render size, audio source params and HEVC flag, starts it, and hands this bundle to the
 * RenderHandler. Any exception during that setup is reported through the listener handler instead.
 * For each frame, setupSurface makes the encoder's input window surface current, creating it on
 * first use, and swapBuffers stamps and submits the rendered frame. Frame timestamps are stretched
 * around the muxer's record base frame by 1/speed before they reach the encoder and the start
 * sync.
 */
package com.fenriro.android.sdk.camera;

import android.net.Uri;
import android.util.Size;

import androidx.annotation.NonNull;

import com.fenriro.sdk.core.encoding.AudioDataSender;
import com.fenriro.sdk.core.encoding.AudioEncodeData;
import com.fenriro.sdk.core.encoding.AudioEncodeSourceParams;
import com.fenriro.sdk.core.encoding.EncoderAudioSenderThreadFactory;
import com.fenriro.sdk.core.encoding.MediaMuxerWrapper;
import com.fenriro.sdk.core.encoding.RecordingListenerHandler;
import com.fenriro.sdk.core.encoding.sync.EncoderAudioVideoStartSync;
import com.fenriro.sdk.core.gl.EglCore;
import com.fenriro.sdk.core.gl.WindowSurface;

import java.util.List;

public class RecordBundle {
    @NonNull
    private final String mFileName;
    /**
     * Speed factor; adjustTimestamp multiplies the distance from the base time by 1/mSpeed, so 2.0
     * halves it and 0.5 doubles it.
     */
    private final float mSpeed;
    @NonNull
    private final RenderHandler mRenderHandler;
    @NonNull
    private final RecordingListenerHandler mRecordingListenerHandler;
    @NonNull
    private final Size mRenderSize;

    @NonNull
    private final List<AudioEncodeSourceParams> mAudioRecordParams;
    private final boolean mUseHevcIfPossible;
    /**
     * Null until prepareRecord; frameAvailableSoon, stopRecording, swapBuffers and setupSurface
     * dereference it without a check, so prepareRecord must run first.
     */
    private MediaMuxerWrapper mMuxerWrapper;

    private WindowSurface mInputWindowSurface;
    /**
     * -1 means no frame has been swapped yet; the first swapBuffers call records its raw time
     * here.
     */
    private long mStartFrameNs = -1;
    /**
     * Volatile so a stop written by one thread is seen by setupSurface on another.
     */
    private volatile boolean mIsStopped = false;

    RecordBundle(
            @NonNull String fileName,
            float speed,
            @NonNull RenderHandler renderHandler,
            @NonNull RecordingListenerHandler recordingListenerHandler,
            @NonNull Size renderSize,
            @NonNull List<AudioEncodeSourceParams> audioRecordsData,
            final boolean useHevcIfPossible
    ) {
        mFileName = fileName;
        mSpeed = speed;
        mRenderHandler = renderHandler;
        mRecordingListenerHandler = recordingListenerHandler;
        mRenderSize = renderSize;
        mAudioRecordParams = audioRecordsData;
        mUseHevcIfPossible = useHevcIfPossible;
    }

    void prepareRecord() {
        try {
            // Cleared before setup so setupSurface accepts frames again for this bundle.
            mIsStopped = false;
            // Create Muxer Wrapper
            mMuxerWrapper = new MediaMuxerWrapper(
                    mRenderHandler,
                    mRecordingListenerHandler,
                    new EncoderAudioSenderThreadFactory(mAudioRecordParams),
                    mFileName,
                    new AudioEncodeData(mAudioRecordParams, Uri.EMPTY),
                    null,
                    null,
                    mSpeed,
                    null,
                    mRenderSize,
                    mUseHevcIfPossible
            );
            // prepare comes before startRecording, and the bundle is only sent to the render
            // handler after both succeed; on an exception it is never sent.
            mMuxerWrapper.prepare();
            mMuxerWrapper.startRecording();
            mRenderHandler.sendRecordBundle(this);
        } catch (Exception e) {
            mRecordingListenerHandler.sendPrepareRecordError(e);
        }
    }

    /**
     * Frees only the encoder input surface; the muxer wrapper is not touched here.
     */
    public void release() {
        if (mInputWindowSurface != null) {
            mInputWindowSurface.release();
            mInputWindowSurface = null;
        }
    }

    void frameAvailableSoon() {
        mMuxerWrapper.frameAvailableSoon();
    }

    void stopRecording() {
        mIsStopped = true;
        mMuxerWrapper.stopRecording();
    }

    /**
     * Returns scaled elapsed time since the first frame. With speed 2, first frame 1000 and
     * frameTimeNs 3000, adjustTimestamp(1000, 3000) is 2000, and 2000 - 1000 gives 1000.
     */
    long swapBuffers(long frameTimeNs) {
        if (mStartFrameNs == -1) {
            mStartFrameNs = frameTimeNs;
        }

        final long baseFrameNs = mMuxerWrapper.getRecordBaseFrame();
        final long adjustedFrameNs = adjustTimestamp(baseFrameNs, frameTimeNs);

        EncoderAudioVideoStartSync startSync = mMuxerWrapper.getStartSync();
        if (startSync != null) {
            startSync.onVideoFrameReceived(adjustedFrameNs);
        }
        // mInputWindowSurface is created in setupSurface, so that must have run for this bundle
        // first.
        mInputWindowSurface.setPresentationTime(adjustedFrameNs);
        mInputWindowSurface.swapBuffers();

        return adjustTimestamp(mStartFrameNs, frameTimeNs) - mStartFrameNs;
    }

    /**
     * Returns false when stopped, when the start sync rejects the pending frame, or when making
     * the surface current fails.
     */
    boolean setupSurface(final EglCore eglCore, long frameTimeNs) {
        if (mIsStopped) {
            return false;
        }

        final long baseFrameNs = mMuxerWrapper.getRecordBaseFrame();
        frameTimeNs = adjustTimestamp(baseFrameNs, frameTimeNs);

        EncoderAudioVideoStartSync startSync = mMuxerWrapper.getStartSync();
        if (startSync != null && !startSync.onVideoFramePending(frameTimeNs)) {
            return false;
        }

        if (mInputWindowSurface == null) {
            mInputWindowSurface = new WindowSurface(eglCore, mMuxerWrapper.getInputSurface(), true);
        }
        return mInputWindowSurface.makeCurrentResult();
    }

    /**
     * Example: base 100, frame 400, speed 0.5 gives 100 + 2.0 * 300 = 700.
     */
    private long adjustTimestamp(final long baseFrameNs, final long frameTimeNs) {
        return baseFrameNs + (long) (1.0 / mSpeed * (frameTimeNs - baseFrameNs));
    }

    public AudioDataSender getAudioSender() {
        return null != mMuxerWrapper ? mMuxerWrapper.getAudioSender() : null;
    }

    /**
     * Returns 0 before prepareRecord has created the muxer wrapper.
     */
    public long getTimeBaseNs() {
        return null != mMuxerWrapper ? mMuxerWrapper.getRecordBaseFrame() : 0;
    }
}
