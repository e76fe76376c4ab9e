package com.fenriro.sdk.core.encoding;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.fenriro.sdk.core.MediaEncodingCompletedListener;
import com.fenriro.sdk.core.encoding.sync.EncoderAudioVideoStartSync;
import com.fenriro.sdk.core.encoding.sync.EncoderSync;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Records one MP4 file: a video encoder fed through its input surface and, when there is audio,
 * an AAC encoder fed by an audio thread. The muxer starts once every track has its format;
 * samples that come earlier are kept until then.
 * <p>
 * Use: {@link #prepare()}, {@link #startRecording()}, draw frames on {@link #getInputSurface()}
 * calling {@link #frameAvailableSoon()} for each, {@link #stopRecording()}, and
 * {@link #waitForFinish()} when the caller needs the file.
 */
public class MediaMuxerWrapper {

    private static final String TAG = "MediaMuxerWrapper";

    private final MediaEncodingCompletedListener mCompletedListener;
    private final RecordingListenerHandler mRecordingListenerHandler;
    private final AudioEncoderThreadFactory mAudioThreadFactory;
    private final String mFileName;
    private final AudioEncodeData mAudioEncodeData;
    private final EncoderSync mEncoderSync;
    private final Integer mOrientationHint;
    private final float mSpeed;
    private final MediaFormat mVideoFormat;
    private final Size mSize;
    private final boolean mUseHevcIfPossible;
    private final EncoderAudioVideoStartSync mStartSync;
    private final int mTrackCount;

    private MediaMuxer mMuxer;
    private MediaEncoderVideo mVideoEncoder;
    private MediaEncoderAudio mAudioEncoder;
    private AudioEncoderThread mAudioThread;
    private Thread mFinishThread;
    private volatile long mRecordBaseFrame;
    private volatile boolean mVideoFailed = false;

    // Guarded by this.
    private int mTracksAdded = 0;
    private boolean mStarted = false;
    private final List<PendingSample> mPendingSamples = new ArrayList<>();
    private long mFirstVideoTimeUs = -1;
    private long mLastVideoTimeUs = -1;
    private boolean mAudioFinished = false;
    private Exception mError;
    private MediaMuxer mExtraAudioMuxer;
    private int mExtraAudioTrack = -1;

    /**
     * @param completedListener        told about the finished file, and about the extra audio file
     * @param recordingListenerHandler told about the finished recording (camera)
     * @param audioThreadFactory       makes the audio thread when there is audio
     * @param fileName                 path of the MP4 file
     * @param audioEncodeData          audio sources; none means a file without audio
     * @param encoderSync              told when frames and audio are encoded, or null
     * @param orientationHint          rotation in degrees stored in the file, or null for none
     * @param speed                    recording speed, as the frame-rate multiplier of the format
     * @param videoFormat              video format, or null to make one from size and speed
     * @param size                     video size, when the format is made here
     * @param useHevcIfPossible        HEVC, when the format is made here
     */
    public MediaMuxerWrapper(
            final MediaEncodingCompletedListener completedListener,
            final RecordingListenerHandler recordingListenerHandler,
            final AudioEncoderThreadFactory audioThreadFactory,
            final String fileName,
            final AudioEncodeData audioEncodeData,
            final EncoderSync encoderSync,
            final Integer orientationHint,
            final float speed,
            final MediaFormat videoFormat,
            final Size size,
            final boolean useHevcIfPossible
    ) {
        mCompletedListener = completedListener;
        mRecordingListenerHandler = recordingListenerHandler;
        mAudioThreadFactory = audioThreadFactory;
        mFileName = fileName;
        mAudioEncodeData = audioEncodeData;
        mEncoderSync = encoderSync;
        mOrientationHint = orientationHint;
        mSpeed = speed;
        mVideoFormat = videoFormat;
        mSize = size;
        mUseHevcIfPossible = useHevcIfPossible;
        mTrackCount = audioEncodeData.isEmpty() ? 1 : 2;

        // A live microphone needs its start lined up with the first video frame.
        boolean micUsed = false;
        for (final AudioEncodeSourceParams source : audioEncodeData.getSources()) {
            micUsed |= source.isMicUsed();
        }
        mStartSync = micUsed ? new EncoderAudioVideoStartSync() : null;
    }

    /**
     * Creates the muxer and starts the encoders. On failure everything made so far is released.
     */
    public void prepare() throws IOException {
        try {
            mMuxer = new MediaMuxer(mFileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if (mOrientationHint != null) {
                mMuxer.setOrientationHint(mOrientationHint);
            }
            mVideoEncoder = new MediaEncoderVideo(this, mEncoderSync, mVideoFormat, mSize, mSpeed, mUseHevcIfPossible);
            mVideoEncoder.prepare();

            if (!mAudioEncodeData.isEmpty()) {
                final String extraAudioPath = mAudioEncodeData.getExtraAudioSourceUri().getPath();
                if (extraAudioPath != null && !extraAudioPath.isEmpty()) {
                    mExtraAudioMuxer = new MediaMuxer(extraAudioPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                }
                mAudioEncoder = new MediaEncoderAudio(this, mEncoderSync, mStartSync);
                mAudioEncoder.prepare();
            }
        } catch (IOException | RuntimeException e) {
            releaseAll();
            throw e;
        }
    }

    /**
     * Starts the audio thread. Video starts with the first frame drawn on the input surface.
     */
    public void startRecording() {
        mRecordBaseFrame = System.nanoTime();
        if (mAudioEncoder != null) {
            mAudioThread = mAudioThreadFactory.startAndGet(mAudioEncoder, this::onAudioFinished);
        }
    }

    /**
     * Moves the encoded frames to the muxer; call it for each frame. After stopRecording it does
     * nothing.
     *
     * @throws IllegalStateException when the video encoder is not running or has failed
     */
    public void frameAvailableSoon() {
        final MediaEncoderVideo encoder = mVideoEncoder;
        if (encoder == null || mVideoFailed) {
            throw new IllegalStateException("Video encoder is not running");
        }
        encoder.frameAvailableSoon();
    }

    /**
     * The video encoder failed: the recording is finished without draining it, and reported as
     * failed.
     */
    public void onVideoEncodingFailed() {
        mVideoFailed = true;
    }

    /**
     * Ends the recording on a thread of its own: the video and audio streams are ended, the file
     * is closed and the listeners are told. Later calls do nothing.
     */
    public void stopRecording() {
        synchronized (this) {
            if (mFinishThread != null) {
                return;
            }
            mFinishThread = new Thread(this::finish, TAG);
        }
        final AudioEncoderThread audioThread = mAudioThread;
        if (audioThread != null) {
            audioThread.requestStop();
        }
        mFinishThread.start();
    }

    /**
     * Blocks until the file is closed after stopRecording.
     */
    public void waitForFinish() {
        final Thread finishThread;
        synchronized (this) {
            finishThread = mFinishThread;
        }
        if (finishThread == null) {
            return;
        }
        try {
            finishThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Blocks until the audio thread has given all its audio, for audio threads that end by
     * themselves.
     */
    public synchronized void waitForAudioFinished() {
        while (mAudioThread != null && !mAudioFinished) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public Surface getInputSurface() {
        return mVideoEncoder.getInputSurface();
    }

    /**
     * Where the audio sources send their samples, or null when the audio thread makes its own.
     */
    public AudioDataSender getAudioSender() {
        final AudioEncoderThread audioThread = mAudioThread;
        return audioThread != null ? audioThread.getAudioSender() : null;
    }

    /**
     * System.nanoTime() at startRecording.
     */
    public long getRecordBaseFrame() {
        return mRecordBaseFrame;
    }

    /**
     * Null unless the microphone is recorded.
     */
    public EncoderAudioVideoStartSync getStartSync() {
        return mStartSync;
    }

    synchronized int addTrack(final MediaFormat format, final boolean isVideo) {
        if (mStarted) {
            throw new IllegalStateException("The muxer has already started");
        }
        final int track = mMuxer.addTrack(format);
        if (!isVideo && mExtraAudioMuxer != null) {
            mExtraAudioTrack = mExtraAudioMuxer.addTrack(format);
            mExtraAudioMuxer.start();
        }
        if (++mTracksAdded == mTrackCount) {
            mMuxer.start();
            mStarted = true;
            for (final PendingSample sample : mPendingSamples) {
                mMuxer.writeSampleData(sample.mTrack, sample.mData, sample.mInfo);
            }
            mPendingSamples.clear();
        }
        return track;
    }

    synchronized void writeSampleData(final int track, final boolean isVideo,
                                      final ByteBuffer data, final MediaCodec.BufferInfo info) {
        if (isVideo) {
            if (mFirstVideoTimeUs < 0) {
                mFirstVideoTimeUs = info.presentationTimeUs;
            }
            mLastVideoTimeUs = Math.max(mLastVideoTimeUs, info.presentationTimeUs);
        } else if (mExtraAudioTrack >= 0) {
            mExtraAudioMuxer.writeSampleData(mExtraAudioTrack, data.duplicate(), info);
        }

        if (mStarted) {
            mMuxer.writeSampleData(track, data, info);
        } else {
            mPendingSamples.add(new PendingSample(track, data, info));
        }
    }

    /**
     * Runs on the audio thread once it has given its last audio.
     */
    private void onAudioFinished() {
        try {
            mAudioEncoder.signalEndOfStream();
        } catch (RuntimeException e) {
            setError(e);
        }
        File extraAudioFile = null;
        synchronized (this) {
            if (mExtraAudioMuxer != null) {
                try {
                    if (mExtraAudioTrack >= 0) {
                        mExtraAudioMuxer.stop();
                        extraAudioFile = new File(mAudioEncodeData.getExtraAudioSourceUri().getPath());
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "Cannot finish the extra audio file", e);
                }
                mExtraAudioMuxer.release();
                mExtraAudioMuxer = null;
                mExtraAudioTrack = -1;
            }
            mAudioFinished = true;
            notifyAll();
        }
        if (extraAudioFile != null && mCompletedListener != null) {
            mCompletedListener.onMediaEncodingCompleted(extraAudioFile, null);
        }
    }

    private void finish() {
        if (mVideoFailed) {
            setError(new IllegalStateException("Video encoding failed"));
        } else {
            try {
                mVideoEncoder.signalEndOfStream();
            } catch (RuntimeException e) {
                setError(e);
            }
        }
        waitForAudioFinished();

        final long recordedLengthUs;
        synchronized (this) {
            if (mStarted) {
                try {
                    mMuxer.stop();
                } catch (RuntimeException e) {
                    setError(e);
                }
            } else {
                setError(new IllegalStateException("Nothing was recorded to " + mFileName));
            }
            recordedLengthUs = mFirstVideoTimeUs < 0 ? 0 : mLastVideoTimeUs - mFirstVideoTimeUs;
        }
        releaseAll();

        final Exception error;
        synchronized (this) {
            error = mError;
        }
        if (error != null) {
            Log.e(TAG, "Recording to " + mFileName + " failed", error);
        }
        if (mCompletedListener != null) {
            mCompletedListener.onMediaEncodingCompleted(new File(mFileName), error);
        }
        if (mRecordingListenerHandler != null) {
            if (error == null) {
                mRecordingListenerHandler.sendRecordingCompleted(new RecordedVideoInfo(mFileName, recordedLengthUs));
            } else {
                mRecordingListenerHandler.sendRecordingError(error);
            }
        }
    }

    private synchronized void setError(final Exception error) {
        Log.e(TAG, "Encoding error", error);
        if (mError == null) {
            mError = error;
        }
    }

    private void releaseAll() {
        if (mVideoEncoder != null) {
            mVideoEncoder.close();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.close();
        }
        synchronized (this) {
            if (mExtraAudioMuxer != null) {
                mExtraAudioMuxer.release();
                mExtraAudioMuxer = null;
            }
            if (mMuxer != null) {
                mMuxer.release();
                mMuxer = null;
            }
        }
    }

    /**
     * A copy of a sample written before the muxer started.
     */
    private static final class PendingSample {
        private final int mTrack;
        private final ByteBuffer mData;
        private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();

        PendingSample(final int track, final ByteBuffer data, final MediaCodec.BufferInfo info) {
            mTrack = track;
            mData = ByteBuffer.allocateDirect(data.remaining());
            mData.put(data.duplicate()).flip();
            mInfo.set(0, info.size, info.presentationTimeUs, info.flags);
        }
    }
}
