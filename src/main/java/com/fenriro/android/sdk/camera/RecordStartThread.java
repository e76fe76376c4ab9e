package com.fenriro.android.sdk.camera;

import com.fenriro.sdk.core.threads.BaseWorkThread;

/**
 * Thread that prepares Muxer object and launches audio and video encoding.
 * After that this object will be added to recording queue.
 */
public class RecordStartThread extends BaseWorkThread<RecordStartHandler> {
    public RecordStartThread() {
        super("RecordStartThread");
    }

    @Override
    protected RecordStartHandler constructHandler() {
        return new RecordStartHandler(this);
    }

    /**
     * prepareRecord catches its own exceptions, so a failed start does not end this thread's loop.
     */
    void handleCreateRecord(RecordBundle recordBundle) {
        recordBundle.prepareRecord();
    }
}
