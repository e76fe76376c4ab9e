package com.fenriro.android.sdk.camera;

import android.graphics.Bitmap;
import android.util.Size;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Receives camera, render, photo and recording events from FenriroCameraSdkManager. Nothing arrives
 * while no callback is set or after releaseSurface clears it.
 */
public interface CameraCallback {
    void onCameraStatus(boolean cameraOpen);

    void onCameraOpenError(String errorMessage);

    void onCameraFPSChanged(int fps);

    void onDrawFPSChanged(int fps);

    void onCameraError(Throwable exception);

    void onTextureFrameRendered(int textureId, Size size, long timestampNs, float[] texMatrix);

    void onPictureTaken(Bitmap bitmap);

    void onProcessCameraPhoto(ByteBuffer byteBuffer, int imageWidth, int imageHeight);

    void onVideoRecordingChanged(boolean recording);

    void onVideoRecordingInProgress(int videoRecordingLength);

    void onVideoRecordingFinished(File outputFile, long trackLengthUs);

    void onDebugMessageInfoAvailable(final String debugInfo);

    void onCaptureInfo(int iso, int exposureTime);

    void onFirstFrameAcquired();
}
