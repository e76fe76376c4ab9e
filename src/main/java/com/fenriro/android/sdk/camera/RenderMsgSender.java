package com.fenriro.android.sdk.camera;

import com.fenriro.sdk.core.params.FullImageDataParams;
import com.fenriro.sdk.core.params.PixelFormatType;
import com.fenriro.sdk.core.params.ProcessImageParams;
import com.fenriro.sdk.core.pip.PictureInPictureSourceParams;
import com.fenriro.sdk.core.pip.params.PiPParamsComposition;

/** Messages to the render thread. */
interface RenderMsgSender {

    void sendDoFrame(long frameTimeNanos);

    void sendSurfaceChanged(int width, int height);

    void sendSurfaceDestroyed();

    void sendShutdown();

    void sendStartRecording(String outputFile, CaptureMicParams captureMicParams, float speed, boolean useHevcIfPossible);

    void sendStopRecording();

    void sendCaptureFrame();

    void sendProcessPhoto(FullImageDataParams photo, PixelFormatType pixelFormatType, ProcessImageParams processImageParams);

    void sendApplyLUT(String lutPath);

    void sendApplyLUTIntensity(float intensity);

    void sendUnloadEffect();

    void sendPipVideoSource(PictureInPictureSourceParams sourceParams);

    void sendPiPComposition(PiPParamsComposition composition);

    void notifyVideoLengthChanged(long videoLengthMs);

    void sendShouldDrawTextureFrame(boolean shouldDraw);

    void sendShouldSendFrame(boolean shouldSend);
}
