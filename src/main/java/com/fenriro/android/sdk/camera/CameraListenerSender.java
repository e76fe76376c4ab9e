/*
 * Implemented by CameraListenerHandler, which can be called on any thread and delivers each event
 * to the listener on the main thread.
 */
package com.fenriro.android.sdk.camera;

import com.fenriro.sdk.core.params.FullImageDataParams;

/** Camera events passed on to the camera listener. */
interface CameraListenerSender {

    void sendCameraStatus(boolean opened);

    void sendCameraOpenError(String error);

    void sendImageAvailable();

    void sendHighResPhoto(FullImageDataParams params);

    void sendCamFps(int fps);

    void sendDebugInfo(String info);

    void sendFirstFrameAcquired();
}
