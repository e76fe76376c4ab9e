/*
 * Carries two messages to PhotoThread: a captured RenderBuffer, handled by handleFrameCaptured,
 * and a shutdown. The thread is reached through WeakHandler's getThread. When it returns null, the
 * message is logged and dropped, so a buffer in that message never reaches handleFrameCaptured.
 */
package com.fenriro.android.sdk.camera;

import android.os.Message;
import android.util.Log;

import com.fenriro.sdk.core.gl.RenderBuffer;
import com.fenriro.sdk.core.threads.WeakHandler;

/**
 * Routes the captured photo frame onto the {@link PhotoThread}'s looper.
 */
class PhotoHandler extends WeakHandler<PhotoThread> {

    private static final String TAG = "PhotoHandler";

    private static final int MSG_SHUTDOWN = 0;
    private static final int MSG_FRAME_CAPTURED = 1;

    PhotoHandler(PhotoThread thread) {
        super(thread);
    }

    void sendShutDown() {
        sendMessage(obtainMessage(MSG_SHUTDOWN));
    }

    void sendFrameCaptured(RenderBuffer renderBuffer) {
        // The buffer travels in obj; PhotoThread sends it back to the render thread after reading
        // it.
        sendMessage(obtainMessage(MSG_FRAME_CAPTURED, renderBuffer));
    }

    @Override
    public void handleMessage(Message msg) {
        final PhotoThread thread = getThread();
        if (thread == null) {
            Log.w(TAG, "Empty photo thread");
            return;
        }
        switch (msg.what) {
            case MSG_SHUTDOWN:
                thread.shutdown();
                break;
            case MSG_FRAME_CAPTURED:
                thread.handleFrameCaptured((RenderBuffer) msg.obj);
                break;
            default:
                // A what code without a case throws on the photo thread.
                throw new RuntimeException("unknown message " + msg.what);
        }
    }
}
