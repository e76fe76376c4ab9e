/*
 * Turns camera commands into Android Messages and delivers them to a CameraThread, so that all
 * camera work runs on that thread's looper. Each send method packs its arguments into the message:
 * small ints and booleans go in arg1/arg2 (booleans as 1 or 0), and larger argument sets go in obj
 * as small holder objects. handleMessage runs on the receiving looper, unpacks the same fields and
 * calls the matching ICameraThread method. If getThread() returns null, the message is dropped
 * with a warning. Pending open-camera requests are merged so that only the newest one runs.
 */
package com.fenriro.android.sdk.camera;

import android.os.Message;
import android.util.Log;

import com.fenriro.sdk.core.threads.WeakHandler;

class CameraHandler extends WeakHandler<CameraThread> implements CameraMsgSender
{
    static final String TAG = "CameraHandler";

    /**
     * These are the msg.what codes that handleMessage switches on, so each must be unique. A code
     * with no case there falls to the default branch and throws.
     */
    private static final int MSG_SHUTDOWN = 0;
    private static final int MSG_OPEN_CAMERA = 1;
    private static final int MSG_CLOSE_CAMERA = 2;
    private static final int MSG_INIT_SIZE = 3;
    private static final int MSG_PAUSE = 6;
    private static final int MSG_MAKE_EXT = 7;
    private static final int MSG_CHANGE_ZOOM = 8;
    private static final int MSG_TAKE_ORIGINAL_PHOTO=9;
    private static final int MSG_REQUEST_HIGH_RES_PHOTO=10;
    private static final int MSG_FLASH_ENABLE=11;
    private static final int MSG_AE_POINT=12;

    private static final int MSG_RECORDING_STATUS=14;
    private static final int MSG_SET_FPS_MODE = 15;

    public CameraHandler(CameraThread thread)
    {
        super(thread);
    }

    @Override
    public void sendReleaseCamera() {
        sendMessage(obtainMessage(MSG_CLOSE_CAMERA));
    }

    @Override
    public void sendInitCameraMatrix(int w, int h)
    {
        // Width goes in arg1 and height in arg2, so this message needs no allocated argument
        // object.
        sendMessage(obtainMessage(MSG_INIT_SIZE,w,h));
    }

    @Override
    public void sendPause() {
        sendMessage(obtainMessage(MSG_PAUSE));
    }

    @Override
    public void sendShutDown(final ShutDownCallback done)
    {
        // The callback travels in obj and is cast back to ShutDownCallback in handleMessage, which
        // passes it on to the thread's shutdown.
        sendMessage(obtainMessage(MSG_SHUTDOWN, done));
    }

    @Override
    public void sendChangeZoom(int val) {
        // The zoom value rides in arg1; arg2 is unused and set to 0.
        sendMessage(obtainMessage(MSG_CHANGE_ZOOM, val,0));
    }

    @Override
    public void sendTakeOriginalPhoto() {
        sendMessage(obtainMessage(MSG_TAKE_ORIGINAL_PHOTO));
    }

    /**
     * @param camToOpen camera facing to open
     */
    @Override
    public void sendOpenCamera(Facing camToOpen,int curZoomVal,boolean flashEnable) {
        // remove the buffered camera opened message to prevent multiple camera opened and buffered
        // and let there be just one open camera message.
        removeMessages(MSG_OPEN_CAMERA);
        // Facing, zoom and flash are three values, more than arg1/arg2 can hold, so they are
        // bundled in a CameraOpenArg.
        sendMessage(obtainMessage(MSG_OPEN_CAMERA, new CameraOpenArg(camToOpen,curZoomVal,flashEnable)));
    }

    @Override
    public void sendMakeExt(boolean envMode)
    {
        // true becomes 1 and false becomes 0; handleMessage recovers the flag with arg1 == 1.
        sendMessage(obtainMessage(MSG_MAKE_EXT,envMode?1:0,0));
    }

    @Override
    public void sendRecordStatus(boolean bRecording) {
        sendMessage(obtainMessage(MSG_RECORDING_STATUS,bRecording?1:0,0));
    }

    @Override
    public void sendRequestHighResPhoto()
    {
        sendMessage(obtainMessage(MSG_REQUEST_HIGH_RES_PHOTO));
    }

    @Override
    public void sendFlashChange(boolean enabled)
    {
        // getBooleanFromInt in handleMessage decodes this, so the encoding and decoding helpers
        // must stay a matching pair.
        sendMessage(obtainMessage(MSG_FLASH_ENABLE, getIntForBoolean(enabled),0));
    }

    @Override
    public void sendApplyAEPoint(float x, float y, int w, int h, boolean lockAE) {
        // The AE point coordinates are floats and cannot go in the int fields arg1/arg2, so all
        // five values are packed into a CameraAEFixArg.
        sendMessage(obtainMessage(MSG_AE_POINT,new CameraAEFixArg(x,y,w,h,lockAE)));
    }

    @Override
    public void sendSetFpsMode(final CameraFpsMode fpsMode) {
        sendMessage(obtainMessage(MSG_SET_FPS_MODE, fpsMode));
    }

    @Override
    public void handleMessage(final Message msg) {
        // When getThread() yields null, there is nothing to dispatch to, so the message is logged
        // and discarded rather than handled.
        final ICameraThread thread = getThread();
        if(thread == null) {
            Log.w(TAG, "Empty camera thread");
            return;
        }

        switch (msg.what)
        {
            case MSG_OPEN_CAMERA:
            {
                CameraOpenArg carg = (CameraOpenArg)msg.obj;
                thread.handleOpenCamera(carg.facing,carg.zoomProgress,carg.flashEnable);
            }
            break;
            case MSG_CLOSE_CAMERA:
                thread.handleReleaseCamera();
                break;
            case MSG_INIT_SIZE:
                thread.handleInitCameraMatrix(msg.arg1,msg.arg2);
                break;
            case MSG_PAUSE:
                thread.handlePaused();
                break;
            case MSG_SHUTDOWN:
                thread.shutdown((ShutDownCallback) msg.obj);
                break;
            case MSG_MAKE_EXT:
                thread.handleMakeExt(msg.arg1 == 1);
                break;
            case MSG_RECORDING_STATUS:
                thread.handleRecordingStatus(msg.arg1 == 1);
                break;
            case MSG_CHANGE_ZOOM:
                thread.handleChangeZoom(msg.arg1);
                break;
            case MSG_TAKE_ORIGINAL_PHOTO:
                thread.handleTakeOriginalPhoto();
                break;
            case MSG_REQUEST_HIGH_RES_PHOTO:
                thread.handleRequestHighResPhoto();
                break;
            case MSG_FLASH_ENABLE:
                thread.handleFlashEnable(getBooleanFromInt(msg.arg1));
                break;
            case MSG_AE_POINT:
            {
                CameraAEFixArg carg = (CameraAEFixArg)msg.obj;
                thread.handleAEPoint(carg.x,carg.y,carg.w,carg.h,carg.lockAE);
            }
            break;
            case MSG_SET_FPS_MODE: {
                final CameraFpsMode fpsMode = (CameraFpsMode) msg.obj;
                thread.handleSetFpsMode(fpsMode);
                break;
            }
            default:
                // Any what without a case, for example 4 or 13, reaches here and throws a
                // RuntimeException from handleMessage.
                throw new RuntimeException("unknown message " + msg.what);
        }
    }

    /**
     * Immutable carrier that holds the AE-point arguments between sendApplyAEPoint and
     * handleMessage.
     */
    private static class CameraAEFixArg
    {
        private final float x, y;
        private final int w, h;
        private final boolean lockAE;

        public CameraAEFixArg(float x, float y, int w, int h, boolean lockAE) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.lockAE = lockAE;
        }
    }
    /**
     * Immutable carrier that holds the open-camera arguments between sendOpenCamera and
     * handleMessage.
     */
    private static class CameraOpenArg
    {
        private final Facing facing;
        private final int zoomProgress;
        private final boolean flashEnable;

        CameraOpenArg(Facing cameraFacingCam, int curZoomVal,boolean flashEnable)
        {
            facing = cameraFacingCam;
            zoomProgress=curZoomVal;
            this.flashEnable = flashEnable;
        }
    }
}
