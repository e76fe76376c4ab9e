/*
 * Runs the camera on its own work thread with a private EGL context. The constructor, called on
 * the creating thread, builds the Camera2 instance from all the collaborators. preRunInit then
 * runs on the new thread: it creates the EGL context from the shared one, makes a small offscreen
 * surface current and lets the camera do its GL setup. CameraHandler calls the handle methods on
 * this thread, and each one delegates to the camera. postRunClear tears things down in reverse
 * order.
 */
package com.fenriro.android.sdk.camera;

import android.content.Context;
import android.util.Size;

import com.fenriro.sdk.core.EditorEffectPlayer;
import com.fenriro.sdk.core.HardwareClass;
import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.core.gl.EglCore;
import com.fenriro.sdk.core.gl.OffscreenSurface;
import com.fenriro.sdk.core.threads.BaseWorkThread;

class CameraThread extends BaseWorkThread<CameraHandler> implements ICameraThread {

    private EglCore mEglCore;
    private OffscreenSurface mOffscreenSurface;
    private final EglCore mShared;
    /**
     * Created in the constructor; the handle methods reach it only through CameraHandler on this
     * thread.
     */
    private final ICamera2 mCameraAPI;

    CameraThread(final EglCore shared,
                 final CameraListenerSender cameraListenerSender,
                 final RenderMsgSender renderMsgSender,
                 final Context context,
                 final EditorEffectPlayer cameraEffectPlayer,
                 final Size preferredSize,
                 final HardwareClass hardwareClass,
                 final FrameSenderListener frameSenderListener,
                 final CameraFpsMode fpsMode) {
        super("CameraThread");
        mShared = shared;
        mCameraAPI = new Camera2(
                cameraListenerSender,
                renderMsgSender,
                context,
                cameraEffectPlayer,
                preferredSize,
                hardwareClass,
                frameSenderListener,
                fpsMode
        );
    }

    @Override
    protected CameraHandler constructHandler() {
        // The handler receives this thread, so the messages it dispatches call back into the
        // handle methods here.
        return new CameraHandler(this);
    }

    @Override
    protected void preRunInit() {
        // Built from mShared's EGL context so the camera's GL objects can be used with that
        // context.
        mEglCore = new EglCore(mShared.getEGLContext(), 2);
        // A 128x128 offscreen surface gives the context something to be current on without a
        // window. It must be current before onGlInit, because GL calls need a current context.
        mOffscreenSurface = new OffscreenSurface(mEglCore, 128, 128);
        mOffscreenSurface.makeCurrent();
        mCameraAPI.onGlInit();
        BnBGLUtils.checkGlError("Context Create and Camera Init");
    }

    @Override
    public void handleInitCameraMatrix(final int surfaceWidth, final int surfaceHeight) {
    }

    @Override
    protected void postRunClear() {
        // The camera is released first, while the EGL context still exists. The null checks cover
        // the case where preRunInit never created the surface and context.
        mCameraAPI.release();
        if (mOffscreenSurface != null)
            mOffscreenSurface.release();
        if(mEglCore != null)
            mEglCore.release();
    }

    @Override
    public void handleReleaseCamera() {
        mCameraAPI.stopPreviewAndCloseCamera();
    }

    @Override
    public void handlePaused() {
        // Pausing closes the camera the same way as an explicit release; a later open message is
        // needed to resume.
        mCameraAPI.stopPreviewAndCloseCamera();
    }

    @Override
    public void handleTakeOriginalPhoto()
    {
        mCameraAPI.takeOriginalPhoto();
    }

    @Override
    public void handleRequestHighResPhoto()
    {
        mCameraAPI.requestHighResPhoto();
    }

    @Override
    public void handleFlashEnable(boolean doEnable)
    {
        mCameraAPI.setFlashEnable(doEnable);
    }

    @Override
    public void handleAEPoint(final float x, final float y,final int w, final int h,final boolean animate) {
        mCameraAPI.setAEPoint(x,y,w,h,animate);
    }

    @Override
    public void handleSetFpsMode(final CameraFpsMode fpsMode) {
        mCameraAPI.setFpsMode(fpsMode);
    }

    @Override
    public void handleOpenCamera(final Facing facing,final int zoomProgress,final boolean flashEnable) {
        mCameraAPI.openCameraAndStartPreview(facing, zoomProgress, flashEnable);
    }

    @Override
    public void shutdown(final CameraMsgSender.ShutDownCallback done) {
        // The callback runs only after the base shutdown returns. done must not be null, because
        // it is called without a check.
        super.shutdown();
        done.done();
    }

    @Override
    public void handleMakeExt(final boolean pipMode){
        mCameraAPI.setMakeExtCameraTexture(pipMode);
    }

    @Override
    public void handleRecordingStatus(boolean bRecording)
    {
        mCameraAPI.setRecordingStatus(bRecording);
    }

    @Override
    public void handleChangeZoom(int val) {
        mCameraAPI.applyZoom(val);
    }
}
