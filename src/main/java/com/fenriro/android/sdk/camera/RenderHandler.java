package com.fenriro.android.sdk.camera;

import android.os.Message;
import android.util.Log;

import com.fenriro.sdk.core.MediaEncodingCompletedListener;
import com.fenriro.sdk.core.gl.RenderBuffer;
import com.fenriro.sdk.core.params.FullImageDataParams;
import com.fenriro.sdk.core.params.PixelFormatType;
import com.fenriro.sdk.core.params.ProcessImageParams;
import com.fenriro.sdk.core.pip.PictureInPictureSourceParams;
import com.fenriro.sdk.core.pip.params.PiPParamsComposition;
import com.fenriro.sdk.core.threads.WeakHandler;

import java.io.File;

/**
 * Routes render commands onto the render thread's looper, and tells the render thread when the
 * recording's file is finished.
 */
class RenderHandler extends WeakHandler<RenderThread> implements RenderMsgSender, MediaEncodingCompletedListener {

    private static final String TAG = "RenderHandler";

    private static final int MSG_SURFACE_CREATED = 0;
    private static final int MSG_SURFACE_CHANGED = 1;
    private static final int MSG_SURFACE_DESTROYED = 2;
    private static final int MSG_SHUTDOWN = 3;
    private static final int MSG_DO_FRAME = 4;
    private static final int MSG_START_RECORDING = 5;
    private static final int MSG_STOP_RECORDING = 6;
    private static final int MSG_CAPTURE_FRAME = 7;
    private static final int MSG_RECORDING_COMPLETED = 8;
    private static final int MSG_FREE_BUFFER = 9;
    private static final int MSG_PROCESS_PHOTO = 10;
    private static final int MSG_APPLY_LUT = 11;
    private static final int MSG_APPLY_LUT_INTENSITY = 12;
    private static final int MSG_UNLOAD_EFFECT = 13;
    private static final int MSG_PIP_VIDEO_SOURCE = 14;
    private static final int MSG_PIP_COMPOSITION = 15;
    private static final int MSG_VIDEO_LENGTH = 16;
    private static final int MSG_RECORD_BUNDLE = 17;
    private static final int MSG_SHOULD_DRAW_TEXTURE_FRAME = 18;
    private static final int MSG_SHOULD_SEND_FRAME = 19;

    RenderHandler(RenderThread thread) {
        super(thread);
    }

    void sendSurfaceCreated() {
        sendMessage(obtainMessage(MSG_SURFACE_CREATED));
    }

    @Override
    public void sendSurfaceChanged(int width, int height) {
        sendMessage(obtainMessage(MSG_SURFACE_CHANGED, width, height));
    }

    @Override
    public void sendSurfaceDestroyed() {
        sendMessage(obtainMessage(MSG_SURFACE_DESTROYED));
    }

    @Override
    public void sendShutdown() {
        sendMessage(obtainMessage(MSG_SHUTDOWN));
    }

    @Override
    public void sendDoFrame(long frameTimeNanos) {
        // The time travels split into its high and low 32 bits.
        sendMessage(obtainMessage(MSG_DO_FRAME, (int) (frameTimeNanos >> 32), (int) frameTimeNanos));
    }

    @Override
    public void sendStartRecording(String outputFile, CaptureMicParams captureMicParams, float speed, boolean useHevcIfPossible) {
        sendMessage(obtainMessage(MSG_START_RECORDING, new Object[]{outputFile, captureMicParams, speed, useHevcIfPossible}));
    }

    @Override
    public void sendStopRecording() {
        sendMessage(obtainMessage(MSG_STOP_RECORDING));
    }

    @Override
    public void sendCaptureFrame() {
        sendMessage(obtainMessage(MSG_CAPTURE_FRAME));
    }

    void sendFreeBuffer(RenderBuffer renderBuffer) {
        sendMessage(obtainMessage(MSG_FREE_BUFFER, renderBuffer));
    }

    @Override
    public void sendProcessPhoto(FullImageDataParams photo, PixelFormatType pixelFormatType, ProcessImageParams processImageParams) {
        sendMessage(obtainMessage(MSG_PROCESS_PHOTO, new Object[]{photo, pixelFormatType, processImageParams}));
    }

    @Override
    public void sendApplyLUT(String lutPath) {
        sendMessage(obtainMessage(MSG_APPLY_LUT, lutPath));
    }

    @Override
    public void sendApplyLUTIntensity(float intensity) {
        sendMessage(obtainMessage(MSG_APPLY_LUT_INTENSITY, intensity));
    }

    @Override
    public void sendUnloadEffect() {
        sendMessage(obtainMessage(MSG_UNLOAD_EFFECT));
    }

    @Override
    public void sendPipVideoSource(PictureInPictureSourceParams sourceParams) {
        sendMessage(obtainMessage(MSG_PIP_VIDEO_SOURCE, sourceParams));
    }

    @Override
    public void sendPiPComposition(PiPParamsComposition composition) {
        sendMessage(obtainMessage(MSG_PIP_COMPOSITION, composition));
    }

    @Override
    public void notifyVideoLengthChanged(long videoLengthMs) {
        sendMessage(obtainMessage(MSG_VIDEO_LENGTH, videoLengthMs));
    }

    @Override
    public void sendShouldDrawTextureFrame(boolean shouldDraw) {
        sendMessage(obtainMessage(MSG_SHOULD_DRAW_TEXTURE_FRAME, getIntForBoolean(shouldDraw), 0));
    }

    @Override
    public void sendShouldSendFrame(boolean shouldSend) {
        sendMessage(obtainMessage(MSG_SHOULD_SEND_FRAME, getIntForBoolean(shouldSend), 0));
    }

    void sendRecordBundle(RecordBundle recordBundle) {
        sendMessage(obtainMessage(MSG_RECORD_BUNDLE, recordBundle));
    }

    /**
     * The muxer has finished the recording's file.
     */
    @Override
    public void onMediaEncodingCompleted(File file, Throwable error) {
        sendMessage(obtainMessage(MSG_RECORDING_COMPLETED));
    }

    @Override
    public void handleMessage(Message msg) {
        final RenderThread thread = getThread();
        if (thread == null) {
            Log.w(TAG, "Empty render thread");
            return;
        }
        switch (msg.what) {
            case MSG_SURFACE_CREATED:
                thread.surfaceCreated();
                break;
            case MSG_SURFACE_CHANGED:
                thread.surfaceChanged(msg.arg1, msg.arg2);
                break;
            case MSG_SURFACE_DESTROYED:
                thread.surfaceDestroyed();
                break;
            case MSG_SHUTDOWN:
                thread.shutdown();
                break;
            case MSG_DO_FRAME:
                thread.doFrame(((long) msg.arg1 << 32) | (msg.arg2 & 0xffffffffL));
                break;
            case MSG_START_RECORDING: {
                final Object[] args = (Object[]) msg.obj;
                thread.startRecording((String) args[0], (CaptureMicParams) args[1], (Float) args[2], (Boolean) args[3]);
                break;
            }
            case MSG_STOP_RECORDING:
                thread.stopRecording();
                break;
            case MSG_CAPTURE_FRAME:
                thread.captureFrame();
                break;
            case MSG_RECORDING_COMPLETED:
                thread.onRecordingCompleted();
                break;
            case MSG_FREE_BUFFER:
                thread.freeBuffer((RenderBuffer) msg.obj);
                break;
            case MSG_PROCESS_PHOTO: {
                final Object[] args = (Object[]) msg.obj;
                thread.handleProcessPhoto((FullImageDataParams) args[0], (PixelFormatType) args[1], (ProcessImageParams) args[2]);
                break;
            }
            case MSG_APPLY_LUT:
                thread.handleApplyLUT((String) msg.obj);
                break;
            case MSG_APPLY_LUT_INTENSITY:
                thread.handleApplyLUTIntensity((Float) msg.obj);
                break;
            case MSG_UNLOAD_EFFECT:
                thread.handleUnloadEffect();
                break;
            case MSG_PIP_VIDEO_SOURCE:
                thread.handlePipVideoSource((PictureInPictureSourceParams) msg.obj);
                break;
            case MSG_PIP_COMPOSITION:
                thread.handlePiPComposition((PiPParamsComposition) msg.obj);
                break;
            case MSG_VIDEO_LENGTH:
                thread.handleTotalVideoLength((Long) msg.obj);
                break;
            case MSG_RECORD_BUNDLE:
                thread.handleRecordBundle((RecordBundle) msg.obj);
                break;
            case MSG_SHOULD_DRAW_TEXTURE_FRAME:
                thread.setShouldDrawFrame(getBooleanFromInt(msg.arg1));
                break;
            case MSG_SHOULD_SEND_FRAME:
                thread.setShouldSendFrames(getBooleanFromInt(msg.arg1));
                break;
            default:
                throw new RuntimeException("unknown message " + msg.what);
        }
    }
}
