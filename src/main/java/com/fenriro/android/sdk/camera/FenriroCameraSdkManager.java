/*
 * Manages the camera, rendering, effects and recording for a SurfaceView or Surface by posting
 * messages to a RenderThread and relaying its events to a CameraCallback. The render thread exists
 * only between the SurfaceHolder's create and destroy events, and both message senders come from
 * it, so every command sent while it is absent is dropped. Settings such as facing, zoom, flash,
 * LUT, effect and picture-in-picture are also kept in fields and replayed when a new render thread
 * starts. Events from the camera and recorder pass through InternalCombinedCallback, which
 * forwards each one only while a CameraCallback is set.
 */
package com.fenriro.android.sdk.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenriro.sdk.core.AREffectPlayerProvider;
import com.fenriro.sdk.core.EditorEffectPlayer;
import com.fenriro.sdk.core.EffectConfigParser;
import com.fenriro.sdk.core.HardwareClass;
import com.fenriro.sdk.core.OnEffectActivatedListener;
import com.fenriro.sdk.core.encoding.RecordedVideoInfo;
import com.fenriro.sdk.core.encoding.RecordingListener;
import com.fenriro.sdk.core.params.FullImageDataParams;
import com.fenriro.sdk.core.params.PixelFormatType;
import com.fenriro.sdk.core.params.ProcessImageParams;
import com.fenriro.sdk.core.params.TextOnMaskInfo;
import com.fenriro.sdk.core.pip.PictureInPictureProvider;
import com.fenriro.sdk.core.pip.PictureInPictureSourceParams;
import com.fenriro.sdk.core.pip.params.PiPParamsComposition;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Instances come only from createInstance, since the constructor is private.
 */
public final class FenriroCameraSdkManager implements CameraSdkManager {
    private static final String TAG = "FenriroCameraSdkManager";
    /**
     * The zoom bounds match the 0..1000 range that applyCameraZoom clamps to, and mZoomProgress is
     * kept within it.
     */
    public static final float MIN_CAMERA_ZOOM = 0.0f;
    public static final float MAX_CAMERA_ZOOM = 1000.0f;
    public static final int CAMERA_ZOOM_SMOOTH_FACTOR = 10;
    private final Context mContext;
    private final EditorEffectPlayer mCameraEffectPlayer;
    private final EffectConfigParser effectConfigParser = new EffectConfigParser();
    private final boolean canApplyArEffects;
    /**
     * Volatile so that a set or a clear from setCallback or releaseSurface is visible to whichever
     * thread invokes InternalCombinedCallback.
     */
    private volatile CameraCallback mCallback;
    private Size mPreferredRenderSize;
    private HardwareClass mHardwareClass;
    private Facing mFacing;
    /**
     * Held in 0..1000 by applyCameraZoom, reset to 0 by a facing change, and passed with each open
     * camera request.
     */
    private int mZoomProgress;
    private boolean mFlashLightEnabled;
    /**
     * Null until onSurfaceCreated succeeds on a valid surface, and null again once
     * onSurfaceDestroyed has joined the thread; getRenderMsgSender and getCameraMsgSender return
     * null whenever it is null.
     */
    private RenderThread mRenderThread;
    private final InternalCombinedCallback mInternalCombinedCallback;
    private final SurfaceCallback mSurfaceCallback;
    private SurfaceHolder mSurfaceHolder;
    private CameraFpsMode mCameraFpsMode;
    /**
     * Read only in onSurfaceCreated; openCamera and onStart open the camera without checking it.
     */
    private boolean mAllowCameraOpen;
    private Surface mSurface;
    /**
     * Stored by processCameraPhoto and read later in onHighResPhoto, so a second request made
     * before the first photo arrives replaces the parameters both photos are processed with.
     */
    private PixelFormatType mProcImgOutFormat;
    private ProcessImageParams mProcImgParams;
    /** {@link FrameSenderListener} instance to receive frames data */
    private FrameSenderListener mFrameSenderListener;
    /** Current effect path to reapply for a new surface on reopening FenriroVideoEditor */
    private String mEffectPath;
    /**
     * The picture-in-picture values and the recorded duration are sent to every new render thread
     * in onSurfaceCreated, so they survive a surface being recreated.
     */
    private PictureInPictureSourceParams mPipVideoParams = PictureInPictureSourceParams.EMPTY;
    private PiPParamsComposition mPiPComposition = PiPParamsComposition.DEFAULT_2;
    private final PictureInPictureProvider mPiPProvider;
    private long mRecordedVideoDurationMs = 0L;
    /** Current lut/intensities to reapply for a new surface on reopening FenriroVideoEditor */
    private String mLutPath;
    /**
     * Sent on each surface creation even when no LUT path is set.
     */
    private float mLutIntensity = 1.0f;
    private OnEffectActivatedListener effectActivatedListener;

    /**
     * Defaults are back camera, flash off and the default FPS mode; the effect player is obtained
     * before the provider is asked whether effects can be applied.
     */
    private FenriroCameraSdkManager(
            Context context,
            AREffectPlayerProvider effectPlayerProvider,
            PictureInPictureProvider pipProvider
    ) {
        mCameraFpsMode = CameraFpsMode.getDefault();
        mSurfaceCallback = new SurfaceCallback();
        mInternalCombinedCallback = new InternalCombinedCallback();
        mFacing = Facing.BACK;
        mFlashLightEnabled = false;
        mContext = context;
        mPiPProvider = pipProvider;
        mCameraEffectPlayer = effectPlayerProvider.provideCameraEffectPlayer();
        logEffectPlayerVersionsInDebugMode();
        canApplyArEffects = effectPlayerProvider.canApplyEffects();
    }

    private void logEffectPlayerVersionsInDebugMode() {
    }

    public static FenriroCameraSdkManager createInstance(
            Context context,
            AREffectPlayerProvider effectPlayerProvider,
            PictureInPictureProvider pipProvider

    ) {
        return new FenriroCameraSdkManager(context, effectPlayerProvider, pipProvider);
    }

    @Override
    public void setCallback(CameraCallback callback) {
        mCallback = callback;
    }

    /**
     * Does nothing when the facing is unchanged. Otherwise zoom is reset to 0 and, with a running
     * render thread, the camera is released and reopened with the new facing; without one the
     * facing is only stored for the next open.
     */
    @Override
    public void setCameraFacing(Facing facing) {
        if (mFacing != facing) {
            mFacing = facing;
            mZoomProgress = 0;
            final CameraMsgSender cameraMsgSender = getCameraMsgSender();
            if (null != cameraMsgSender) {
                cameraMsgSender.sendReleaseCamera();
                cameraMsgSender.sendOpenCamera(mFacing, mZoomProgress, mFlashLightEnabled);
            }
        }
    }

    /**
     * Pauses the camera only while a render thread exists, but pauses effect playback in every
     * case.
     */
    @Override
    public void onStop() {
        final CameraMsgSender cameraMsgSender = getCameraMsgSender();
        if (null != cameraMsgSender) {
            cameraMsgSender.sendPause();
        }
        mCameraEffectPlayer.playbackPause();
    }

    /**
     * The callback is removed from the holder first so it cannot fire again. A running render
     * thread is then torn down directly and synchronously through surfaceDestroyed, which blocks
     * until the thread is joined. Clearing mCallback last stops all further event delivery.
     */
    @Override
    public void releaseSurface() {
        if (null != mSurfaceHolder) {
            mSurfaceHolder.removeCallback(mSurfaceCallback);
        }
        if (null != mRenderThread) {
            mSurfaceCallback.surfaceDestroyed(mSurfaceHolder);
        }
        mSurfaceHolder = null;
        mCallback = null;
    }

    @Override
    public void applyAEPoint(float xPos, float yPos, int width, int height, boolean isTouch) {
        final CameraMsgSender cameraMsgSender = getCameraMsgSender();
        if (null != cameraMsgSender) {
            cameraMsgSender.sendApplyAEPoint(xPos, yPos, width, height, isTouch);
        }
    }

    /**
     * The mode is stored so that a render thread created later starts with it, and it is also sent
     * to a thread already running.
     */
    @Override
    public void setFpsMode(CameraFpsMode cameraFpsMode) {
        mCameraFpsMode = cameraFpsMode;
        final CameraMsgSender cameraMsgSender = getCameraMsgSender();
        if (null != cameraMsgSender) {
            cameraMsgSender.sendSetFpsMode(mCameraFpsMode);
        }
    }

    @Override
    public void shouldDrawTextureFrame(boolean enabled) {
        final RenderMsgSender renderMsgSender = getRenderMsgSender();
        if (null != renderMsgSender) {
            renderMsgSender.sendShouldDrawTextureFrame(enabled);
        }
    }

    @Override
    public void setSendFrames(boolean sendFrames) {
        final RenderMsgSender renderMsgSender = getRenderMsgSender();
        if (renderMsgSender != null) {
            renderMsgSender.sendShouldSendFrame(sendFrames);
        }
    }

    @Override
    public void setPipVideoSource(PictureInPictureSourceParams pipVideo) {
        mPipVideoParams = pipVideo;
        final RenderMsgSender renderMsgSender = getRenderMsgSender();
        if (null != renderMsgSender) {
            renderMsgSender.sendPipVideoSource(pipVideo);
        }
    }

    @Override
    public void setPiPComposition(PiPParamsComposition piPParamsComposition) {
        mPiPComposition = piPParamsComposition;
        final RenderMsgSender renderMsgSender = getRenderMsgSender();
        if (null != renderMsgSender) {
            renderMsgSender.sendPiPComposition(mPiPComposition);
        }
    }

    /**
     * The length is stored and replayed in onSurfaceCreated, as well as sent to a thread already
     * running.
     */
    @Override
    public void notifyVideoLengthChanged(long totalVideoLengthMs) {
        mRecordedVideoDurationMs = totalVideoLengthMs;
        final RenderMsgSender renderMsgSender = getRenderMsgSender();
        if (null != renderMsgSender) {
            renderMsgSender.notifyVideoLengthChanged(mRecordedVideoDurationMs);
        }
    }

    /**
     * Runs setCameraFacing, onFlashChange and applyLUT first, so a running camera is switched back
     * to the rear one with the flash off and the LUT cleared, and the stored fields are reset.
     * Only then is the effect unloaded and the player destroyed.
     */
    @Override
    public void release() {
        setCameraFacing(Facing.BACK);
        onFlashChange(false);
        applyLUT(null);
        getEffectPlayer().unloadEffectAsync();
        getEffectPlayer().destroy();
    }

    @Override
    public void onCreate(final Surface surface) {
        mSurface = surface;
    }

    /**
     * Only registers for surface events; the render thread is not created until the holder reports
     * surfaceCreated.
     */
    @Override
    public void onCreate(final SurfaceView videoTextureView) {
        mSurfaceHolder = videoTextureView.getHolder();
        mSurfaceHolder.addCallback(mSurfaceCallback);
        onCreate(videoTextureView.getHolder().getSurface());
    }

    /**
     * Without a render thread no camera is opened here; opening is left to onSurfaceCreated, which
     * does it only if mAllowCameraOpen is set.
     */
    @Override
    public void onStart() {
        if (mRenderThread != null) {
            openCamera();
        }
        mCameraEffectPlayer.playbackPlay();
    }

    /**
     * The stored effect and listener are cleared only when a render thread exists; with none,
     * mEffectPath stays set and that effect is loaded again by the next onSurfaceCreated.
     */
    @Override
    public void unloadEffect() {
        final RenderMsgSender renderMsgSender = getRenderMsgSender();
        if (null != renderMsgSender) {
            renderMsgSender.sendUnloadEffect();
            mEffectPath = null;
            effectActivatedListener = null;
        }
    }

    @Override
    public EditorEffectPlayer getEffectPlayer() {
        return getCameraEffectPlayer();
    }

    @Override
    public void setPreferredSize(Size size) {
        mPreferredRenderSize = size;
    }

    @Override
    public void setHardwareClass(HardwareClass hardwareClass) {
        mHardwareClass = hardwareClass;
    }

    @Override
    public void openCamera() {
        final CameraMsgSender cameraMsgSender = getCameraMsgSender();
        if (null != cameraMsgSender) {
            cameraMsgSender.sendOpenCamera(mFacing, mZoomProgress, mFlashLightEnabled);
        }
    }

    /**
     * For example, 1500 is stored as 1000 and -5 as 0; the clamped value is kept for later opens
     * as well as sent.
     */
    @Override
    public void applyCameraZoom(int zoomLevel) {
        mZoomProgress = Math.max(0, Math.min(zoomLevel, 1000));
        final CameraMsgSender cameraMsgSender = getCameraMsgSender();
        if (null != cameraMsgSender) {
            cameraMsgSender.sendChangeZoom(mZoomProgress);
        }
    }

    @Override
    public void setAllowCameraOpen(boolean allowCameraOpen) {
        mAllowCameraOpen = allowCameraOpen;
    }

    /**
     * A null or invalid surface leaves mRenderThread null, so every later command is dropped until
     * a valid surface is created.
     */
    private void onSurfaceCreated() {
        if (mSurface == null || !mSurface.isValid()) {
            Log.w(TAG, "Invalid surface");
            return;
        }

        // The same InternalCombinedCallback object fills both listener arguments, as it implements
        // both CameraListener and RecordingListener.
        mRenderThread = new RenderThread(
                mContext,
                mSurface,
                mCameraEffectPlayer,
                mInternalCombinedCallback,
                mInternalCombinedCallback,
                mPreferredRenderSize,
                mHardwareClass,
                mFrameSenderListener,
                mCameraFpsMode,
                mPiPProvider);
        final RenderHandler renderHandler = mRenderThread.startAndGetHandler();
        // The surface-created message is posted before the camera open and the replayed settings,
        // so the render thread handles it first.
        renderHandler.sendSurfaceCreated();

        if (mAllowCameraOpen) {
            openCamera();
        }

        // A null LUT path is not sent, but the intensity always is, so intensity set before any
        // LUT still reaches the new thread.
        if (mLutPath != null) {
            renderHandler.sendApplyLUT(mLutPath);
        }
        renderHandler.sendApplyLUTIntensity(mLutIntensity);

        // The effect is reloaded through the effect player directly, not through the render
        // handler, with the listener from the last applyEffect call.
        if (mEffectPath != null) {
            mCameraEffectPlayer.loadEffectAsync(mEffectPath, effectActivatedListener);
        }

        renderHandler.sendPipVideoSource(mPipVideoParams);
        renderHandler.sendPiPComposition(mPiPComposition);
        renderHandler.notifyVideoLengthChanged(mRecordedVideoDurationMs);
    }

    /**
     * The format argument is ignored; only the new width and height are sent.
     */
    private void onSurfaceChanged(int formatType,
                                  final int width,
                                  final int height) {
        final RenderMsgSender renderMsgSender = getRenderMsgSender();
        if (null != renderMsgSender) {
            renderMsgSender.sendSurfaceChanged(width, height);
        }
    }

    /**
     * Safe to call twice, because the second call finds mRenderThread null and returns. Stop
     * recording, surface destroyed and shutdown are posted in that order, and the join blocks the
     * caller until the render thread has ended. If the join is interrupted, a RuntimeException is
     * thrown and mRenderThread is left set.
     */
    private void onSurfaceDestroyed() {
        if (null == mRenderThread) {
            return;
        }

        final RenderMsgSender renderMsgSender = getRenderMsgSender();
        if (null != renderMsgSender) {
            //send stop recording in any way
            renderMsgSender.sendStopRecording();
            renderMsgSender.sendSurfaceDestroyed();
            renderMsgSender.sendShutdown();
        }
        //join current render thread
        try {
            mRenderThread.join();
        } catch (InterruptedException ie) {
            throw new RuntimeException("join was interrupted", ie);
        }
        mRenderThread = null;
    }

    @Override
    public void takeScreenshot() {
        final RenderMsgSender renderMsgSender = getRenderMsgSender();
        if (null != renderMsgSender) {
            renderMsgSender.sendCaptureFrame();
        }
    }

    /**
     * The photo is made in two steps. The camera is asked for a high-resolution frame, and when
     * onHighResPhoto delivers it the frame is sent for processing with the format and parameters
     * stored here. The result arrives through onProcessCameraPhoto.
     */
    @Override
    public void processCameraPhoto(PixelFormatType pixelFormatType, ProcessImageParams processImageParams) {
        mProcImgOutFormat = pixelFormatType;
        mProcImgParams = processImageParams;
        final CameraMsgSender cameraMsgSender = getCameraMsgSender();
        if (null != cameraMsgSender) {
            cameraMsgSender.sendRequestHighResPhoto();
        }
    }

    /**
     * ".mp4" is appended to the given name; for example, directory /x with name clip becomes
     * /x/clip.mp4, and its absolute path is sent. Without a render thread nothing is recorded and
     * no callback reports it.
     */
    @Override
    public void startVideoRecording(
            final File outputFileDir,
            final String fileName,
            final CaptureMicParams captureMicParams,
            final float fps,
            final boolean encodeHevc) {
        final File recordingFile = new File(outputFileDir, fileName + ".mp4");
        final RenderMsgSender renderMsgSender = getRenderMsgSender();
        if (null != renderMsgSender) {
            renderMsgSender.sendStartRecording(recordingFile.getAbsolutePath(), captureMicParams, fps, encodeHevc);
        }
    }

    @Override
    public boolean canApplyAREffects() {
        return canApplyArEffects;
    }

    /**
     * A null path is stored and sent as it is; release relies on this to clear the LUT.
     */
    @Override
    public void applyLUT(String filePath) {
        mLutPath = filePath;
        final RenderMsgSender renderMsgSender = getRenderMsgSender();
        if (null != renderMsgSender) {
            renderMsgSender.sendApplyLUT(mLutPath);
        }
    }

    @Override
    public void applyLUTIntensity(float intensity) {
        mLutIntensity = intensity;
        final RenderMsgSender renderMsgSender = getRenderMsgSender();
        if (null != renderMsgSender) {
            renderMsgSender.sendApplyLUTIntensity(mLutIntensity);
        }
    }

    /**
     * Loading starts at once, even with no render thread, and the path and listener are stored so
     * that onSurfaceCreated can load the effect again on a new surface.
     */
    @Override
    public void applyEffect(String effectPath, OnEffectActivatedListener effectActivatedListener) {
        mCameraEffectPlayer.loadEffectAsync(effectPath, effectActivatedListener);
        mEffectPath = effectPath;
        this.effectActivatedListener = effectActivatedListener;
    }

    /**
     * Effects whose config yields no text area are ignored entirely. The text is set once here and
     * not replayed by onSurfaceCreated, which reloads only the path, together with whatever
     * listener applyEffect last stored.
     */
    @Override
    public void applyTextOnMask(final Uri uri, final String text, final int color) {
        final String textArea = effectConfigParser.getEffectTextArea(uri);
        if (TextUtils.isEmpty(textArea)) {
            return;
        }
        mCameraEffectPlayer.loadEffectAsync(uri.toString(), null);
        final TextOnMaskInfo textOnMaskInfo = new TextOnMaskInfo(textArea, text, color);
        mCameraEffectPlayer.setTextOnMask(textOnMaskInfo);
        mEffectPath = uri.toString();
    }

    /**
     * Uses the same text-area lookup as applyTextOnMask, so true here means applyTextOnMask will
     * load the effect.
     */
    @Override
    public boolean supportsTextOnMask(final Uri uri) {
        return !TextUtils.isEmpty(effectConfigParser.getEffectTextArea(uri));
    }

    @Override
    public void stopVideoRecording() {
        final RenderMsgSender renderMsgSender = getRenderMsgSender();
        if (null != renderMsgSender) {
            renderMsgSender.sendStopRecording();
        }
    }

    @Override
    public void onFlashChange(boolean enabled) {
        mFlashLightEnabled = enabled;
        final CameraMsgSender cameraMsgSender = getCameraMsgSender();
        if (null != cameraMsgSender) {
            cameraMsgSender.sendFlashChange(enabled);
        }
    }

    /**
     * Package-private accessor; getEffectPlayer returns the same instance.
     */
    EditorEffectPlayer getCameraEffectPlayer() {
        return mCameraEffectPlayer;
    }

    /**
     * Every caller checks for null, which makes each command a no-op while no render thread
     * exists.
     */
    private RenderMsgSender getRenderMsgSender() {
        return (mRenderThread != null) ? mRenderThread.getHandler() : null;
    }

    /**
     * Taken from the same render thread, so it is null at exactly the same times as the render
     * sender.
     */
    private CameraMsgSender getCameraMsgSender() {
        return (mRenderThread != null) ? mRenderThread.getCameraHandler() : null;
    }

    @Override
    public void setFrameSenderListener(FrameSenderListener instance) {
        mFrameSenderListener = instance;
    }

    /**
     * Forwards holder events to the outer methods. surfaceDestroyed is also called directly by
     * releaseSurface, which may pass a null holder; the holder is not used.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            onSurfaceCreated();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            onSurfaceChanged(format, width, height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            onSurfaceDestroyed();
        }
    }

    /**
     * Adapts camera and recording events to CameraCallback, dropping each one while mCallback is
     * null; a few events are only logged or ignored.
     */
    private class InternalCombinedCallback implements CameraListener, RecordingListener {
        /**
         * Recording errors are reported through the same onCameraError method as camera errors.
         */
        @Override
        public void onRecordingError(Exception error) {
            if (null != mCallback) {
                mCallback.onCameraError(error);
            }
        }

        @Override
        public void onCameraOpenError(String errorMessage) {
            if (null != mCallback) {
                mCallback.onCameraOpenError(errorMessage);
            }
        }

        @Override
        public void onCameraStatus(boolean isOpen) {
            if (null != mCallback) {
                mCallback.onCameraStatus(isOpen);
            }
        }

        @Override
        public void onRecordingChanged(boolean recordingAvailable) {
            Log.d(TAG, "Video recording " + (recordingAvailable ? "started" : "finished"));
            if (null != mCallback) {
                mCallback.onVideoRecordingChanged(recordingAvailable);
            }
        }

        /**
         * Does not go to the app callback; it sends the frame back to the render thread together
         * with the format and parameters stored by processCameraPhoto.
         */
        @Override
        public void onHighResPhoto(FullImageDataParams params) {
            final RenderMsgSender renderMsgSender = getRenderMsgSender();
            if (null != renderMsgSender) {
                renderMsgSender.sendProcessPhoto(params, mProcImgOutFormat, mProcImgParams);
            }
        }

        @Override
        public void onCamFpsUpdate(int fps) {
            if (null != mCallback) {
                mCallback.onCameraFPSChanged(fps);
            }
        }

        @Override
        public void onImageAvailable() {
        }

        @Override
        public void onPhotoReady(String filePath) {

        }

        @Override
        public void onPictureTaken(Bitmap bitmap) {
            if (null != mCallback) {
                mCallback.onPictureTaken(bitmap);
            }
        }

        /**
         * The width and height are wrapped into a new Size for each frame.
         */
        @Override
        public void onTextureFrame(int texture, int width, int height, long timeStamp, float[] matrix) {
            if (null != mCallback) {
                mCallback.onTextureFrameRendered(texture, new Size(width, height), timeStamp, matrix);
            }
        }

        @Override
        public void onRecordingProgress(int completedLengthMs) {
            if (null != mCallback) {
                mCallback.onVideoRecordingInProgress(completedLengthMs);
            }
        }

        /**
         * The File is built from the reported name before the callback check, and the recorded
         * length is passed along unchanged.
         */
        @Override
        public void onRecordingCompleted(RecordedVideoInfo videoInfo) {
            final File outputFile = new File(videoInfo.getFileName());
            if (null != mCallback) {
                mCallback.onVideoRecordingFinished(outputFile, videoInfo.getRecordedLength());
            }
        }

        @Override
        public void onNoRecording() {
            Log.d(TAG, "No video recording currently in progress");
        }

        @Override
        public void onPhotoProcessed(ByteBuffer imageBuffer, int width, int height) {
            if (null != mCallback) {
                mCallback.onProcessCameraPhoto(imageBuffer, width, height);
            }
        }

        @Override
        public void onOriginalPhotoReady(ByteBuffer imageBuffer) {

        }

        @Override
        public void onDrawFPSChanged(int fps) {
            if (null != mCallback) {
                mCallback.onDrawFPSChanged(fps);
            }
        }

        @Override
        public void onDebugInfoAvailable(final String debugMessage) {
            if (null != mCallback) {
                mCallback.onDebugMessageInfoAvailable(debugMessage);
            }
        }

        @Override
        public void onExposureChanged(int iso, int exposureTime) {
            if (null != mCallback) {
                mCallback.onCaptureInfo(iso, exposureTime);
            }
        }

        @Override
        public void onCameraError(Throwable throwable) {
            if (null != mCallback) {
                mCallback.onCameraError(throwable);
            }
        }

        @Override
        public void onFirstFrameAcquired() {
            if (null != mCallback) {
                mCallback.onFirstFrameAcquired();
            }
        }
    }
}
