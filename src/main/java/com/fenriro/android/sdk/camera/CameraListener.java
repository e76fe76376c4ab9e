package com.fenriro.android.sdk.camera;

import android.graphics.Bitmap;

import com.fenriro.sdk.core.params.FullImageDataParams;

import java.nio.ByteBuffer;

/**
 * Callback for camera events
 */
interface CameraListener {

    // called when camera status is changed (whether opened or closed)
    void onCameraStatus(boolean status);

    // called when camera first frame is available
    void onFirstFrameAcquired();

    void onImageAvailable();

    /**
     * Runtime camera failures arrive as a Throwable. Failures while opening arrive separately as a
     * message string.
     */
    void onCameraError(Throwable error);

    void onCameraOpenError(String error);

    void onDebugInfoAvailable(final String camData);

    void onCamFpsUpdate(final int fps);

    void onPictureTaken(Bitmap bitmap);

    /**
     * The buffer parameter is named for RGBA pixel data of the original photo.
     */
    void onOriginalPhotoReady(ByteBuffer rgbaBuffer);

    // called on successful change to recording state
    void onRecordingChanged(boolean bRecording);

    void onHighResPhoto(FullImageDataParams data);

    void onExposureChanged(int currentAE, int currentISO);
}
