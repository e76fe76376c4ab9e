package com.fenriro.android.sdk.camera;

import java.nio.ByteBuffer;

/** Takes the rendered frames as I420 planes. */
public interface FrameSenderListener {

    void sendVideoFrameI420(
            ByteBuffer y, int yStride,
            ByteBuffer u, int uStride,
            ByteBuffer v, int vStride,
            int width, int height,
            Object extra);
}
