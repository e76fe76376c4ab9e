package com.fenriro.sdk.core.encoding;

/**
 * A finished recording: its file and the time span of its video frames.
 */
public class RecordedVideoInfo {

    private final String mFileName;
    private final long mRecordedLength;

    public RecordedVideoInfo(final String fileName, final long recordedLengthUs) {
        mFileName = fileName;
        mRecordedLength = recordedLengthUs;
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * In microseconds, from the first to the last video frame written.
     */
    public long getRecordedLength() {
        return mRecordedLength;
    }
}
