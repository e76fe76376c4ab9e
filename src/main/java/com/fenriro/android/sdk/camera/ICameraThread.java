/*
 * Camera-thread counterparts of the CameraMsgSender calls. Each handle method takes the arguments
 * that a message carried; for example, sendOpenCamera's facing, zoom and flash reach
 * handleOpenCamera. shutdown receives the callback to run once the thread has stopped.
 */
package com.fenriro.android.sdk.camera;

/** What the camera handler runs on the camera thread. */
interface ICameraThread {

    void handleInitCameraMatrix(int surfaceWidth, int surfaceHeight);

    void handleReleaseCamera();

    void handlePaused();

    void handleTakeOriginalPhoto();

    void handleRequestHighResPhoto();

    void handleFlashEnable(boolean doEnable);

    void handleAEPoint(float x, float y, int w, int h, boolean animate);

    void handleSetFpsMode(CameraFpsMode fpsMode);

    void handleOpenCamera(Facing facing, int zoomProgress, boolean flashEnable);

    void shutdown(CameraMsgSender.ShutDownCallback done);

    void handleMakeExt(boolean pipMode);

    void handleRecordingStatus(boolean bRecording);

    void handleChangeZoom(int val);
}
