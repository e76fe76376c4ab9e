/*
 * Operations on one camera device, driven from the camera thread. Opening takes the facing, zoom
 * and flash state. The device can then change flash, exposure point, fps mode, zoom and recording
 * state, take photos, and close or release.
 */
package com.fenriro.android.sdk.camera;

/** The camera device as the camera thread drives it. */
interface ICamera2 {

    void onGlInit();

    void release();

    void stopPreviewAndCloseCamera();

    void openCameraAndStartPreview(Facing cameraFacing, int zoomProgress, boolean isFlashOn);

    void takeOriginalPhoto();

    void requestHighResPhoto();

    void setFlashEnable(boolean enable);

    void setAEPoint(float x, float y, int w, int h, boolean enableLock);

    void setFpsMode(CameraFpsMode mode);

    void setMakeExtCameraTexture(boolean enable);

    void setRecordingStatus(boolean isRunning);

    void applyZoom(int zoomProgress);
}
