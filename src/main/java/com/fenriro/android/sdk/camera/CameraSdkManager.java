/*
 * Declares the operations a camera SDK front end exposes. They cover the lifecycle (two onCreate
 * overloads, taking either a Surface or a SurfaceView, plus onStart, onStop, release and
 * releaseSurface), camera control (open, facing, zoom, AE point, flash, fps mode), effect and LUT
 * application, photo capture and processing, video recording, and picture-in-picture composition
 * and video sources.
 */
package com.fenriro.android.sdk.camera;

import android.net.Uri;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceView;

import com.fenriro.sdk.core.EditorEffectPlayer;
import com.fenriro.sdk.core.HardwareClass;
import com.fenriro.sdk.core.OnEffectActivatedListener;
import com.fenriro.sdk.core.params.PixelFormatType;
import com.fenriro.sdk.core.params.ProcessImageParams;
import com.fenriro.sdk.core.pip.PictureInPictureSourceParams;
import com.fenriro.sdk.core.pip.params.PiPParamsComposition;

import java.io.File;

public interface CameraSdkManager {

    void onCreate(Surface surface);

    void onCreate(SurfaceView surfaceView);

    void onStart();

    void onStop();

    void release();

    void takeScreenshot();

    void openCamera();

    boolean canApplyAREffects();

    void applyEffect(String effectPath, OnEffectActivatedListener l);

    void unloadEffect();

    /**
     * The x and y floats together with the w and h ints are passed through unchanged by the
     * thread-side AE handler to the camera's setAEPoint.
     */
    void applyAEPoint(final float x, final float y,final int w, final int h,final boolean animate);

    void applyCameraZoom(final int zoomVal);

    void setPreferredSize(final Size output);

    void setFrameSenderListener(final FrameSenderListener listener);

    EditorEffectPlayer getEffectPlayer();

    void setSendFrames(boolean isSendFrames);

    void setHardwareClass(final HardwareClass hardwareClass);

    void setCallback(final CameraCallback callback);

    void setPiPComposition(PiPParamsComposition composition);

    void setPipVideoSource(PictureInPictureSourceParams params);

    void setCameraFacing(Facing facing);

    void setFpsMode(CameraFpsMode fpsMode);

    void stopVideoRecording();

    void startVideoRecording(File filesDir, String fileName, CaptureMicParams params,float fSpeed,boolean bReverse);

    void applyLUT(String assetsLUTPath);

    void applyLUTIntensity(float value);

    void shouldDrawTextureFrame(boolean shouldDraw);

    void setAllowCameraOpen(boolean isAllowed);

    void processCameraPhoto(PixelFormatType dataFormatType, ProcessImageParams processParams);

    void applyTextOnMask(final Uri maskUri, final String text, final int color);

    boolean supportsTextOnMask(final Uri maskUri);

    void onFlashChange(boolean doEnable);

    void releaseSurface();

    void notifyVideoLengthChanged(long durationMs);
}
