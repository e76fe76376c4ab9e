/*
 * Each send method builds a Message from a fixed what code. Booleans and fps go in arg1 (booleans
 * as 1 or 0), and strings, params, errors and bitmaps go in obj. The handler is bound to the main
 * looper, so handleMessage runs there in posting order and calls the matching listener callback.
 * The seven CameraListenerSender methods are public; recordStarted, sendCameraError and
 * onPictureTaken are package-level and post the same way.
 */
package com.fenriro.android.sdk.camera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.fenriro.sdk.core.params.FullImageDataParams;

/**
 * Posts camera events from the camera and render threads to a {@link CameraListener} on the main
 * thread.
 */
class CameraListenerHandler extends Handler implements CameraListenerSender {

    /**
     * Each code pairs one send method with one case in handleMessage, so the values must stay
     * distinct.
     */
    private static final int MSG_CAMERA_STATUS = 0;
    private static final int MSG_CAMERA_OPEN_ERROR = 1;
    private static final int MSG_IMAGE_AVAILABLE = 2;
    private static final int MSG_HIGH_RES_PHOTO = 3;
    private static final int MSG_CAM_FPS = 4;
    private static final int MSG_DEBUG_INFO = 5;
    private static final int MSG_FIRST_FRAME_ACQUIRED = 6;
    private static final int MSG_RECORD_STARTED = 7;
    private static final int MSG_CAMERA_ERROR = 8;
    private static final int MSG_PICTURE_TAKEN = 9;

    /**
     * May be null; in that case every message is dropped.
     */
    private final CameraListener mListener;

    CameraListenerHandler(final CameraListener listener) {
        // Bound to the main looper whatever thread builds the handler.
        super(Looper.getMainLooper());
        mListener = listener;
    }

    @Override
    public void sendCameraStatus(boolean opened) {
        // handleMessage decodes the flag with arg1 == 1.
        sendMessage(obtainMessage(MSG_CAMERA_STATUS, opened ? 1 : 0, 0));
    }

    @Override
    public void sendCameraOpenError(String error) {
        sendMessage(obtainMessage(MSG_CAMERA_OPEN_ERROR, error));
    }

    @Override
    public void sendImageAvailable() {
        sendMessage(obtainMessage(MSG_IMAGE_AVAILABLE));
    }

    @Override
    public void sendHighResPhoto(FullImageDataParams params) {
        sendMessage(obtainMessage(MSG_HIGH_RES_PHOTO, params));
    }

    @Override
    public void sendCamFps(int fps) {
        // The fps goes in arg1; arg2 is unused and set to 0.
        sendMessage(obtainMessage(MSG_CAM_FPS, fps, 0));
    }

    @Override
    public void sendDebugInfo(String info) {
        sendMessage(obtainMessage(MSG_DEBUG_INFO, info));
    }

    @Override
    public void sendFirstFrameAcquired() {
        sendMessage(obtainMessage(MSG_FIRST_FRAME_ACQUIRED));
    }

    void recordStarted(boolean started) {
        sendMessage(obtainMessage(MSG_RECORD_STARTED, started ? 1 : 0, 0));
    }

    void sendCameraError(Throwable error) {
        sendMessage(obtainMessage(MSG_CAMERA_ERROR, error));
    }

    void onPictureTaken(Bitmap bitmap) {
        // Posts the bitmap to the main thread; the listener's onPictureTaken is called there.
        sendMessage(obtainMessage(MSG_PICTURE_TAKEN, bitmap));
    }

    @Override
    public void handleMessage(@NonNull final Message msg) {
        if (mListener == null) {
            return;
        }
        switch (msg.what) {
            case MSG_CAMERA_STATUS:
                mListener.onCameraStatus(msg.arg1 == 1);
                break;
            case MSG_CAMERA_OPEN_ERROR:
                mListener.onCameraOpenError((String) msg.obj);
                break;
            case MSG_IMAGE_AVAILABLE:
                mListener.onImageAvailable();
                break;
            case MSG_HIGH_RES_PHOTO:
                mListener.onHighResPhoto((FullImageDataParams) msg.obj);
                break;
            case MSG_CAM_FPS:
                mListener.onCamFpsUpdate(msg.arg1);
                break;
            case MSG_DEBUG_INFO:
                mListener.onDebugInfoAvailable((String) msg.obj);
                break;
            case MSG_FIRST_FRAME_ACQUIRED:
                mListener.onFirstFrameAcquired();
                break;
            case MSG_RECORD_STARTED:
                mListener.onRecordingChanged(msg.arg1 == 1);
                break;
            case MSG_CAMERA_ERROR:
                mListener.onCameraError((Throwable) msg.obj);
                break;
            case MSG_PICTURE_TAKEN:
                mListener.onPictureTaken((Bitmap) msg.obj);
                break;
            default:
                // A what code without a case throws on the main thread.
                throw new RuntimeException("unknown message " + msg.what);
        }
    }
}
