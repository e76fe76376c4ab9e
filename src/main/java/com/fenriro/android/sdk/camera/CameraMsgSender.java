package com.fenriro.android.sdk.camera;

/** Messages to the camera thread. */
interface CameraMsgSender {

    void sendReleaseCamera();

    void sendInitCameraMatrix(int w, int h);

    void sendPause();

    void sendShutDown(ShutDownCallback done);

    void sendChangeZoom(int val);

    void sendTakeOriginalPhoto();

    void sendOpenCamera(Facing camToOpen, int curZoomVal, boolean flashEnable);

    void sendMakeExt(boolean envMode);

    void sendRecordStatus(boolean bRecording);

    void sendRequestHighResPhoto();

    void sendFlashChange(boolean enabled);

    void sendApplyAEPoint(float x, float y, int w, int h, boolean lockAE);

    void sendSetFpsMode(CameraFpsMode fpsMode);

    /** Called on the camera thread once it has shut down. */
    interface ShutDownCallback {
        void done();
    }
}
