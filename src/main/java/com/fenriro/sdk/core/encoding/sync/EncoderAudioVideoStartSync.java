package com.fenriro.sdk.core.encoding.sync;

/**
 * Makes a live recording (camera with microphone) start its audio and video together. Video
 * frames are held back until the first audio has been captured, and audio captured before the
 * first video frame is dropped. Times are in nanoseconds on the clock of the video frames.
 */
public class EncoderAudioVideoStartSync {

    private static final long NO_TIME = -1;

    private volatile boolean mAudioStarted = false;
    private volatile long mFirstVideoFrameNs = NO_TIME;

    /**
     * Returns false while the frame has to be held back.
     */
    public boolean onVideoFramePending(final long frameTimeNs) {
        return mAudioStarted || mFirstVideoFrameNs != NO_TIME;
    }

    /**
     * Called with the presentation time of each frame sent to the encoder; the first one starts
     * the recording.
     */
    public void onVideoFrameReceived(final long frameTimeNs) {
        if (mFirstVideoFrameNs == NO_TIME) {
            mFirstVideoFrameNs = frameTimeNs;
        }
    }

    /**
     * Called for each captured audio chunk. Returns false when the chunk starts before the first
     * video frame and has to be dropped.
     */
    public boolean onAudioFrameReceived(final long frameTimeNs) {
        mAudioStarted = true;
        final long firstVideoFrameNs = mFirstVideoFrameNs;
        return firstVideoFrameNs != NO_TIME && frameTimeNs >= firstVideoFrameNs;
    }
}
