package com.fenriro.android.sdk.camera;

/** Messages to the render thread. */
interface RenderMsgSender {

    void sendDoFrame(long frameTimeNanos);
}
