package com.fenriro.sdk.core.encoding;

import java.nio.ByteBuffer;

/**
 * Callback for recording events. {@link RecordingListenerHandler} calls it on the main thread.
 */
public interface RecordingListener {

    /**
     * Preparing or finishing a recording failed; no file is reported for it.
     */
    void onRecordingError(Exception error);

    void onPhotoReady(String filePath);

    /**
     * A frame was drawn into the texture shared with the host, with the SurfaceTexture's
     * transform matrix.
     */
    void onTextureFrame(int texture, int width, int height, long timeStamp, float[] matrix);

    void onRecordingProgress(int completedLengthMs);

    void onRecordingCompleted(RecordedVideoInfo videoInfo);

    /**
     * Stop was asked for while no frame had been recorded yet.
     */
    void onNoRecording();

    void onPhotoProcessed(ByteBuffer imageBuffer, int width, int height);

    void onDrawFPSChanged(int fps);
}
