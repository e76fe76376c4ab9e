/*
 * Routes two message kinds to a RecordStartThread reached through WeakHandler: a shutdown, and a
 * prepare request whose RecordBundle travels in msg.obj. Work therefore runs on the looper this
 * handler was built on. When the thread is no longer reachable, the message is dropped with a
 * warning.
 */
package com.fenriro.android.sdk.camera;

import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.fenriro.sdk.core.threads.WeakHandler;

/**
 * Handles messages for the {@link RecordStartThread}.
 */
public class RecordStartHandler extends WeakHandler<RecordStartThread> {
    /**
     * Message codes matched in handleMessage; they must stay distinct.
     */
    private static final int MSG_SHUTDOWN_THREAD = 0;
    private static final int MSG_PREPARE_RECORD = 1;
    private static final String TAG = "RecordStartHandler";

    /**
     * Call {@link android.os.Looper#prepare()} in current thread before.
     *
     * @param callback Callback for {@link android.os.Message} receiving.
     */
    RecordStartHandler(final RecordStartThread callback) {
        super(callback);
    }

    /**
     * Sends message {@link #MSG_SHUTDOWN_THREAD} to terminate this processor thread.
     */
    void sendThreadShutdown() {
        sendMessage(obtainMessage(MSG_SHUTDOWN_THREAD));
    }

    void sendPrepareRecord(@NonNull final RecordBundle recordBundle) {
        // The bundle rides in msg.obj and is cast back in handleMessage, so only RecordBundle may
        // be sent with this code.
        sendMessage(obtainMessage(MSG_PREPARE_RECORD, recordBundle));
    }

    @Override
    public void handleMessage(Message msg) {
        final RecordStartThread thread = getThread();
        if (thread != null) {
            switch (msg.what) {
                case MSG_SHUTDOWN_THREAD:
                    thread.shutdown();
                    break;
                case MSG_PREPARE_RECORD:
                    thread.handleCreateRecord((RecordBundle) msg.obj);
                    break;
                default:
                    // Any code other than the two constants is a programming error and throws on
                    // the handler thread.
                    throw new RuntimeException("unknown message " + msg.what);
            }
        } else {
            // A prepare request dropped here never reaches prepareRecord, so no prepare error is
            // reported either.
            Log.w(TAG, "Empty camera thread");
        }
    }
}
