package com.fenriro.sdk.ve.ext;

import android.util.SparseIntArray;

import androidx.annotation.NonNull;

import com.fenriro.sdk.core.ext.CoreTimeUtils;
import com.fenriro.sdk.ve.domain.TimeBundle;
import com.fenriro.sdk.ve.domain.VideoRecordRange;
import com.fenriro.sdk.ve.render.GLEffectsDrawer;

import java.util.List;

/**
 * Facilitates conversion between TimeBundle and total video position in ms.
 */
public class DurationHelper implements GLEffectsDrawer.TotalPositionProvider {

    /**
     * Keyed by window index. A missing key reads as 0 ms, so an unknown window adds nothing to any
     * sum.
     */
    private final SparseIntArray mDurations = new SparseIntArray();
    /**
     * Cached sum of windows 0 to the highest stored key, recomputed whenever mDurations changes.
     */
    private int mTotalDuration;

    /**
     * Calculates total position including all previous part's duration
     */
    @Override
    public int getTotalPositionFromWindowPosition(int window, int positionInWindow) {
        return positionInWindow + calculateDurationTillWindow(window);
    }

    /**
     * Returns total position including all previous part's durations
     *
     * @param time time in current video and video index
     * @return total position including all previous part's durations
     */
    public int getPositionMsFromTimeBundle(@NonNull TimeBundle time) {
        return time.getTime() + calculateDurationTillWindow(time.getWindow());
    }

    /**
     * Called to ensure that this helper class is aware about specified video's duration.
     */
    public void ensureWindowDuration(int videoIndex, int videoDurationMs) {
        final int oldDuration = mDurations.get(videoIndex, 0);
        // Only a changed value is stored and retotaled. A 0 ms duration for an unseen index is
        // never stored, because it equals the default.
        if (oldDuration != videoDurationMs) {
            mDurations.put(videoIndex, videoDurationMs);

            mTotalDuration = calculateDurationTillWindow(mDurations.keyAt(mDurations.size() - 1) + 1);
        }
    }

    public double getDurationSecForWindow(int windowId) {
        return CoreTimeUtils.milli2sec(mDurations.get(windowId));
    }

    public int getTotalDuration() {
        return mTotalDuration;
    }

    /**
     * Called to ensure that this helper class is aware about total duration of playlist that consist
     * of video ranges.
     */
    public void setVideoRanges(List<VideoRecordRange> videoRanges) {
        // Clearing first keeps the keys contiguous from 0, in list order.
        mDurations.clear();

        for (int i = 0; i < videoRanges.size(); i++) {
            final VideoRecordRange range = videoRanges.get(i);
            // The long duration is narrowed to int here.
            final int duration = (int) range.providePlaybackDurationMs();
            mDurations.put(i, duration);
        }

        mTotalDuration = calculateDurationTillWindow(mDurations.size());
    }

    /**
     * Converts time measured in milliseconds to time bundle (time within current video and video index)
     *
     * @param totalPosition total position including all previous part's durations
     * @return time bundle consisting of current video index and time in current video
     */
    public TimeBundle getTimeBundleFromTotalPosition(int totalPosition) {
        //  if total position is not positive or video durations are unset, return zeros
        if (totalPosition <= 0 || mDurations.size() == 0) {
            return new TimeBundle(0, 0);
        }

        int videoIndex = 0;
        int position = 0;
        // A position past the end clamps to the last window at its full length. For example,
        // durations 3000 and 2000 with 6000 give window 1, position 2000.
        if (totalPosition > mTotalDuration) {
            // ask to seek behind total duration, move to last video
            videoIndex = mDurations.keyAt(mDurations.size() - 1);
            position = mDurations.get(videoIndex);
        } else {
            // we are good, go ahead and find matching indexes
            int previousVideoDurations = 0;
            for (int i = 0; i < mDurations.size(); i++) {
                final int duration = mDurations.get(mDurations.keyAt(i));
                final int currentWindowDurations = previousVideoDurations + duration;
                // "<=" puts an exact boundary into the earlier window: 3000 gives window 0 at
                // 3000, and 3001 gives window 1 at 1.
                if (totalPosition <= currentWindowDurations) {
                    videoIndex = mDurations.keyAt(i);
                    position = totalPosition - previousVideoDurations;
                    break;
                }
                previousVideoDurations += duration;
            }
        }

        return new TimeBundle(videoIndex, position);
    }

    /**
     * Sums windows 0..window-1, so window 0 yields 0. For example, durations 3000 and 2000 with
     * window 2 give 5000.
     */
    public int calculateDurationTillWindow(int window) {
        if (window < 0) {
            return 0;
        }

        int positionMs = 0;
        for (int i = 0; i < window; i++) {
            positionMs += mDurations.get(i);
        }
        return positionMs;
    }
}
