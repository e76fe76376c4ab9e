/*
 * Moves recording events from any thread onto the main thread and hands each one to a
 * RecordingListener. Each send method packs its arguments into a Message, using arg1 and arg2 for
 * ints and obj for anything else. The message goes onto the main looper's queue. handleMessage
 * later reads the same fields back by message code and calls the matching listener method, in the
 * order the messages were queued. The listener is the only state, and it is set once.
 */
package com.fenriro.sdk.core.encoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

/**
 * Posts recording events from the render and encoder threads to a {@link RecordingListener} on the
 * main thread.
 */
public class RecordingListenerHandler extends Handler {

    /**
     * Each code selects one case in handleMessage, so the values must stay distinct.
     */
    private static final int MSG_RECORDING_ERROR = 0;
    private static final int MSG_TEXTURE_FRAME = 1;
    private static final int MSG_RECORDING_PROGRESS = 2;
    private static final int MSG_RECORDING_COMPLETED = 3;
    private static final int MSG_NO_RECORDING = 4;
    private static final int MSG_PHOTO_PROCESSED = 5;
    private static final int MSG_DRAW_FPS = 6;
    private static final int MSG_PHOTO_READY = 7;

    private final RecordingListener mListener;

    public RecordingListenerHandler(final RecordingListener listener) {
        // Because the main looper is bound here, the listener's callbacks run on the main thread
        // whichever thread calls a send method.
        super(Looper.getMainLooper());
        mListener = listener;
    }

    public void sendPrepareRecordError(final Exception error) {
        // This uses the same code as sendRecordingError, so the listener gets both kinds of error
        // through onRecordingError and cannot tell them apart.
        sendMessage(obtainMessage(MSG_RECORDING_ERROR, error));
    }

    /**
     * Finishing a started recording failed.
     */
    public void sendRecordingError(final Exception error) {
        sendMessage(obtainMessage(MSG_RECORDING_ERROR, error));
    }

    public void sendTextureFrame(final int texture, final int width, final int height,
                                 final long timeStamp, final float[] matrix) {
        // A Message holds only two ints and one object, so the five values travel together in a
        // TextureFrame.
        sendMessage(obtainMessage(MSG_TEXTURE_FRAME, new TextureFrame(texture, width, height, timeStamp, matrix)));
    }

    public void sendRecordingProgress(final long completedLengthMs) {
        // The long is narrowed to int, so values above Integer.MAX_VALUE milliseconds wrap around;
        // arg2 is unused.
        sendMessage(obtainMessage(MSG_RECORDING_PROGRESS, (int) completedLengthMs, 0));
    }

    public void sendRecordingCompleted(final RecordedVideoInfo videoInfo) {
        sendMessage(obtainMessage(MSG_RECORDING_COMPLETED, videoInfo));
    }

    public void sendNoRecording() {
        sendMessage(obtainMessage(MSG_NO_RECORDING));
    }

    public void sendPhotoProcessed(final ByteBuffer imageBuffer, final int width, final int height) {
        // Width goes in arg1 and height in arg2, the order handleMessage reads them back in.
        sendMessage(obtainMessage(MSG_PHOTO_PROCESSED, width, height, imageBuffer));
    }

    public void sendDrawFPS(final int fps) {
        sendMessage(obtainMessage(MSG_DRAW_FPS, fps, 0));
    }

    public void sendPhotoReady(final String filePath) {
        sendMessage(obtainMessage(MSG_PHOTO_READY, filePath));
    }

    @Override
    public void handleMessage(@NonNull final Message msg) {
        // With no listener, every message is consumed and dropped.
        if (mListener == null) {
            return;
        }
        switch (msg.what) {
            case MSG_RECORDING_ERROR:
                mListener.onRecordingError((Exception) msg.obj);
                break;
            case MSG_TEXTURE_FRAME:
                final TextureFrame frame = (TextureFrame) msg.obj;
                mListener.onTextureFrame(frame.texture, frame.width, frame.height, frame.timeStamp, frame.matrix);
                break;
            case MSG_RECORDING_PROGRESS:
                mListener.onRecordingProgress(msg.arg1);
                break;
            case MSG_RECORDING_COMPLETED:
                mListener.onRecordingCompleted((RecordedVideoInfo) msg.obj);
                break;
            case MSG_NO_RECORDING:
                mListener.onNoRecording();
                break;
            case MSG_PHOTO_PROCESSED:
                mListener.onPhotoProcessed((ByteBuffer) msg.obj, msg.arg1, msg.arg2);
                break;
            case MSG_DRAW_FPS:
                mListener.onDrawFPSChanged(msg.arg1);
                break;
            case MSG_PHOTO_READY:
                mListener.onPhotoReady((String) msg.obj);
                break;
            default:
                // Codes come only from the send methods, so reaching this line means a code has no
                // case; the exception is thrown on the main thread.
                throw new RuntimeException("unknown message " + msg.what);
        }
    }

    /**
     * Holds the sender's matrix array itself, not a copy of it.
     */
    private static final class TextureFrame {
        final int texture;
        final int width;
        final int height;
        final long timeStamp;
        final float[] matrix;

        TextureFrame(final int texture, final int width, final int height, final long timeStamp, final float[] matrix) {
            this.texture = texture;
            this.width = width;
            this.height = height;
            this.timeStamp = timeStamp;
            this.matrix = matrix;
        }
    }
}
