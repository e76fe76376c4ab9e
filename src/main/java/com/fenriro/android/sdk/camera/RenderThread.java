/*
 * Runs a dedicated GL thread that owns the EGL context and renders every camera frame through the
 * effect player, a LUT pass and the picture-in-picture composer. The result is shown on the window
 * surface and can also go to a video encoder, a photo thread, an external texture or an I420 frame
 * listener. preRunInit creates the context, the three frame buffers, the camera thread and the
 * composer sources. surfaceCreated and surfaceChanged must run before doFrame, which uses the
 * window surface. Recording moves from NO_RECORDING to RECORD_PENDING in startRecording and to
 * RECORD_IN_PROGRESS after the first frame is encoded. handleRecordBundle and onRecordingCompleted
 * attach and drop the encoder bundle.
 */
package com.fenriro.android.sdk.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLES31Ext;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.fenriro.sdk.core.EditorEffectPlayer;
import com.fenriro.sdk.core.HardwareClass;
import com.fenriro.sdk.core.encoding.AudioEncodeSourceParams;
import com.fenriro.sdk.core.encoding.RecordingListener;
import com.fenriro.sdk.core.encoding.RecordingListenerHandler;
import com.fenriro.sdk.core.ext.CoreTimeUtils;
import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.core.gl.EglCore;
import com.fenriro.sdk.core.gl.GlViewport;
import com.fenriro.sdk.core.gl.OffscreenSurface;
import com.fenriro.sdk.core.gl.RenderBuffer;
import com.fenriro.sdk.core.gl.WindowSurface;
import com.fenriro.sdk.core.gl.draw.GLDrawTextureRGB;
import com.fenriro.sdk.core.gl.draw.GLDrawerLUTOrDefault;
import com.fenriro.sdk.core.lut.LutUtils;
import com.fenriro.sdk.core.params.CameraOrientation;
import com.fenriro.sdk.core.params.FullImageDataParams;
import com.fenriro.sdk.core.params.PixelFormatType;
import com.fenriro.sdk.core.params.ProcessImageParams;
import com.fenriro.sdk.core.pip.PictureInPictureProvider;
import com.fenriro.sdk.core.pip.PictureInPictureSource;
import com.fenriro.sdk.core.pip.PictureInPictureSourceParams;
import com.fenriro.sdk.core.pip.params.PiPParamsComposition;
import com.fenriro.sdk.core.threads.BaseWorkThread;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Internal thread used for GL content draw and file recording
 */
class RenderThread extends BaseWorkThread <RenderHandler> {

    static final String TAG = "RenderThread";

    /**
     * Passed to the camera thread and the picture-in-picture provider during preRunInit.
     */
    private final Context context;

    /**
     * Wraps the recording listener; FPS, recording progress, texture frames and processed photos
     * are all reported through it.
     */
    private final RecordingListenerHandler mRecordingListenerHandler;
    private final PictureInPictureProvider mPipProvider;
    /**
     * Assigned in preRunInit rather than the constructor, so handlePipVideoSource checks it for
     * null.
     */
    private PictureInPictureSource mPipVideoSource;
    private final EditorEffectPlayer mCameraEffectPlayer;
    private final FrameSenderListener mFrameSenderListener;
    private final HardwareClass mHardwareClass;
    private final CameraFpsMode mCameraFpsMode;
    private final Surface mSurface;
    private final CameraListener mCameraListener;
    private final CameraListenerHandler mCameraListenerHandler;
    private final RecordStartHandler mRecordStartHandler;
    private final RenderComposer mRenderComposer;
    /**
     * Size of the three frame buffers, the SurfaceTexture, the encoder input and the frame-sender
     * buffers; every offscreen pass renders at this size.
     */
    private final Size mPreferredRenderSize;
    /**
     * Stays null until preRunInit starts the camera thread, which is why shutdown checks it.
     */
    private CameraHandler mCameraHandler;
    private CameraThread mCamera;
    private EglCore mEglCore;
    /**
     * A 1x1 surface that keeps the context current when no window surface exists; prepareGl
     * switches to it before releasing an old window surface.
     */
    private OffscreenSurface mOffscreenSurface;
    private WindowSurface mWindowSurface;
    /**
     * Renders into mSurfaceTexture, whose external texture mOutTexture is latched and sent to
     * listeners by drawDefaultFrameOnSurface.
     */
    private WindowSurface mTextureWindowSurface;
    private SurfaceTexture mSurfaceTexture;
    private int mOutTexture;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * Starts at 720x1280 and is recomputed from the real surface size in surfaceChanged.
     */
    private final GlViewport mViewport = new GlViewport(720, 1280);
    private GLDrawerLUTOrDefault mLutDriver;
    private GLDrawTextureRGB mTextureDrawer;
    /**
     * Set by handleRecordBundle and cleared by onRecordingCompleted; doFrame feeds the encoder
     * only while it is non-null.
     */
    private RecordBundle mRecordBundle;
    /**
     * Holds the composed frame that goes to the screen, the encoder and captureFrame.
     */
    private RenderBuffer mFrameBufferResult;
    /**
     * Receives the effect player output before the LUT pass.
     */
    private RenderBuffer mFrameBufferEP;
    /**
     * Receives the LUT pass output; its texture is the camera source for the composer.
     */
    private RenderBuffer mFrameBufferCamera;
    /**
     * One-shot request set by captureFrame and cleared by doFrame after the read.
     */
    private boolean mCaptureFrame;

    /**
     * Created by takePhoto and released by drawToPhoto; drawToPhoto only proceeds while both this
     * and mPhotoHandler are set.
     */
    private RenderBuffer mPhotoBuffer;
    private boolean mShouldTakePhoto;
    private PhotoHandler mPhotoHandler;

    private RecordStatus mRecordStatus = RecordStatus.NO_RECORDING;

    /**
     * Frames counted since the wall second last changed; reported and reset in doFrame.
     */
    private int mFpsCount;
    private int mPrevSecond;

    private boolean mShouldDoFrame = true;

    /**
     * Kept separately from mLutDriver because handleProcessPhoto applies the same LUT to still
     * photos on the CPU.
     */
    private String mLutPath;
    private float mLutIntensity = 1f;
    /**
     * Native routine; handleProcessPhoto passes the LUT bitmap size, the oriented photo size, the
     * LUT side from LutUtils.getLutSide, the LUT pixels, the processed photo and an output buffer
     * of equal capacity.
     */
    public native static void processLut(
            int lutW,
            int lutH,
            int imageW,
            int imageH,
            int requestedSize,
            ByteBuffer lutBuffer,
            ByteBuffer inBuffer,
            ByteBuffer outBuffer
    );
    /**
     * Presentation time is mRecordBaseFrame + mRecordSpeedK * (t - mRecordBaseFrame); with speed 2
     * the factor is 0.5, so a frame 1 s after the base is stamped 0.5 s after it.
     */
    private double mRecordSpeedK = 1.0;
    private long mRecordBaseFrame;

    /**
     * Volatile so that flags set from other threads are seen by the next doFrame on this thread.
     */
    private volatile boolean shouldDrawTextureFrame = false;
    private volatile boolean shouldSendFrames = false;

    @Override
    protected RenderHandler constructHandler() {
        return new RenderHandler(this);
    }

    void setShouldDrawFrame(boolean flag) {
        shouldDrawTextureFrame = flag;
    }

    void setShouldSendFrames(boolean flag) {
        shouldSendFrames = flag;
    }

    /**
     * Recording states; RECORD_PENDING covers the gap between startRecording and the first frame
     * drawToEncoder encodes.
     */
    private enum RecordStatus{
        NO_RECORDING,
        RECORD_PENDING,
        RECORD_IN_PROGRESS
    }

    /**
     * Only stores collaborators and starts the record-start thread; all GL objects are created
     * later in preRunInit on this thread.
     */
    public RenderThread(Context context, Surface surface, EditorEffectPlayer cameraEffectPlayer,
                 CameraListener cameraListener, RecordingListener recordingListener, Size previewCameraSize,
                 HardwareClass hardwareClass, FrameSenderListener frameSenderListener, CameraFpsMode cameraFpsMode, PictureInPictureProvider pipProvider) {
        super("RenderThread");
        this.context = context;
        mCameraEffectPlayer = cameraEffectPlayer;
        mPreferredRenderSize = previewCameraSize;
        mHardwareClass = hardwareClass;
        mRecordingListenerHandler = new RecordingListenerHandler(recordingListener);
        mFrameSenderListener = frameSenderListener;
        mCameraFpsMode = cameraFpsMode;
        mSurface = surface;
        mCameraListener = cameraListener;
        mCameraListenerHandler = new CameraListenerHandler(mCameraListener);
        mRecordStartHandler = new RecordStartThread().startAndGetHandler();
        mPipProvider = pipProvider;
        mRenderComposer = new RenderComposer(previewCameraSize);
    }

    /**
     * Thread initialization
     */
    @Override
    protected void preRunInit() {
        // Raises this thread's priority to the display level, since it produces every preview
        // frame.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

        mEglCore = new EglCore(null, 3);

        // Making a surface current here lets the frame buffers and drawers below be created before
        // any window surface exists.
        mOffscreenSurface = new OffscreenSurface(mEglCore, 1, 1);
        mOffscreenSurface.makeCurrent();

        // The camera thread shares this EglCore and receives this thread's handler.
        mCamera = new CameraThread(
                mEglCore,
                mCameraListenerHandler,
                mHandler,
                context,
                mCameraEffectPlayer,
                mPreferredRenderSize,
                mHardwareClass,
                mFrameSenderListener,
                mCameraFpsMode);

        /**
         * Creation of result frame buffer for recording and draw to surface
         * Second is temp for effect player processing
         * and Third is frame buffer for PiP composition
         */
        mFrameBufferResult = RenderBuffer.prepareFrameBuffer(mPreferredRenderSize);
        mFrameBufferEP = RenderBuffer.prepareFrameBuffer(mPreferredRenderSize);
        mFrameBufferCamera = RenderBuffer.prepareFrameBuffer(mPreferredRenderSize);

        mTextureDrawer = new GLDrawTextureRGB(false);
        mLutDriver = new GLDrawerLUTOrDefault();

        // Started only after the frame buffers exist, since mFrameBufferCamera's texture is handed
        // to the composer next.
        mCameraHandler = mCamera.startAndGetHandler();
        // The composer reads the camera image from mFrameBufferCamera, so the composed camera
        // content already carries the LUT.
        CameraPiPSource cameraPipSource = new CameraPiPSource(mFrameBufferCamera.getTextureId(), mPreferredRenderSize);
        mPipVideoSource = mPipProvider.providePictureInPictureVideoSource(context, mEglCore);
        // Sources are registered before init.
        mRenderComposer.setupSources(cameraPipSource, mPipVideoSource);
        mRenderComposer.init();
    }

    /**
     * Thread clearing
     */
    @Override
    protected void postRunClear() {
        //Wait until cameraThread is released
        try {
            // The camera thread uses the same EglCore, so it must finish before the context is
            // released below; an interrupt is rethrown as a RuntimeException.
            mCamera.join();
        } catch (InterruptedException e) {
            throw new RuntimeException("join was interrupted", e);
        }
        // Release failures are only logged so thread teardown can complete.
        try {
            releaseGl();
            mEglCore.release();
        } catch (Exception e) {
            Log.w(TAG, "Cannot perform post clear", e);
        }
    }

    /**
     * Order matters: the camera is released and its shutdown awaited first, then the record-start
     * thread stops, pending render messages are dropped, and the photo thread and buffer are freed
     * before the base shutdown. Without a camera handler the latch opens at once; an interrupt is
     * logged and shutdown continues.
     */
    @Override public void shutdown() {
        CountDownLatch shutdownCameraLatch = new CountDownLatch(1);
        Log.d(TAG, "Render shutdown");

        CameraMsgSender cameraHandler = getCameraHandler();

        if(cameraHandler != null) {
            cameraHandler.sendReleaseCamera();
            cameraHandler.sendShutDown(shutdownCameraLatch::countDown);
        } else {
            shutdownCameraLatch.countDown();
        }

        try {
            shutdownCameraLatch.await();
        } catch (InterruptedException e) {
            Log.w(TAG, "Something went wrong while shutting down render", e);
        }

        mRecordStartHandler.sendThreadShutdown();

        RenderHandler handler = getHandler();
        // Removes every queued message so no frame or record request runs after shutdown begins.
        if(handler != null)
            handler.removeCallbacksAndMessages(null);//clear all send messages
        if (mPhotoHandler != null) {
            mPhotoHandler.sendShutDown();
        }
        mPhotoHandler = null;

        if (mPhotoBuffer != null) {
            mPhotoBuffer.release();
        }
        mPhotoBuffer = null;
        super.shutdown();
    }

    void surfaceCreated() {
        Log.d(TAG, "surfaceCreated");
        prepareGl(mSurface);
    }

    /**
     * Can be called again for a new surface: the texture surface, the SurfaceTexture with its
     * external texture, and the old window surface are freed first. The offscreen surface is made
     * current before the old window surface is released. The new SurfaceTexture's frame-available
     * listener does nothing because drawDefaultFrameOnSurface calls updateTexImage itself.
     */
    private void prepareGl(Surface surface) {

        Log.d("EglCore", "createWindowSurfaceBase, prepareGl = " + surface);
        if (mTextureWindowSurface != null) {
            mTextureWindowSurface.release();
            mTextureWindowSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
            GLES20.glDeleteTextures(1, new int[]{mOutTexture}, 0);
        }
        if (mWindowSurface != null) {
            mOffscreenSurface.makeCurrent();
            mWindowSurface.release();
            mWindowSurface = null;
        }
        mWindowSurface = new WindowSurface(mEglCore, surface, false);
        mWindowSurface.makeCurrent();
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        BnBGLUtils.checkGlError("prepareGl");

        // Called with zero size here; the effect player gets its real size in surfaceChanged.
        mCameraEffectPlayer.surfaceCreated(0, 0);

        mOutTexture = BnBGLUtils.createExternalTextureObject();
        mSurfaceTexture = new SurfaceTexture(mOutTexture);
        // The texture output uses the render size, not the window size.
        mSurfaceTexture.setDefaultBufferSize(mPreferredRenderSize.getWidth(), mPreferredRenderSize.getHeight());
        mSurfaceTexture.setOnFrameAvailableListener(surfaceTexture -> {}, getHandler());
        mTextureWindowSurface = new WindowSurface(mEglCore, mSurfaceTexture);
    }

    /**
     * The effect player is told the fixed render size, while the screen viewport is fitted from
     * the window size and the render size by GlViewport.setViewportHeightAlign.
     */
    void surfaceChanged(int width, int height) {
        mCameraEffectPlayer.surfaceChanged(mPreferredRenderSize.getWidth(), mPreferredRenderSize.getHeight());

        mSurfaceWidth = width;
        mSurfaceHeight = height;

        GlViewport.setViewportHeightAlign(mViewport, width, height, mPreferredRenderSize.getWidth(), mPreferredRenderSize.getHeight());
    }

    /**
     * Only stops the composer and informs the effect player; the GL surfaces stay until the next
     * prepareGl or releaseGl.
     */
    void surfaceDestroyed() {
        Log.d(TAG, "surfaceDestroyed");
        mRenderComposer.stop();
        mCameraEffectPlayer.surfaceDestroyed();
    }

    /**
     * Called from postRunClear after the camera thread has exited; frees the composer, buffers,
     * surfaces and external texture, then makes no surface current so EglCore.release can follow.
     */
    private void releaseGl() {
        Log.d(TAG, "releaseGL");
        mRenderComposer.release();
        if (mFrameBufferResult != null) {
            mFrameBufferResult.release();
            mFrameBufferResult = null;
        }
        if (mFrameBufferEP != null) {
            mFrameBufferEP.release();
            mFrameBufferEP = null;
        }
        if (mFrameBufferCamera != null) {
            mFrameBufferCamera.release();
            mFrameBufferCamera = null;
        }

        if (mWindowSurface != null) {
            mWindowSurface.release();
            mWindowSurface = null;
        }
        if (mTextureWindowSurface != null) {
            mTextureWindowSurface.release();
            mTextureWindowSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        // GL ignores texture name 0, so this has no effect if prepareGl never created a texture.
        GLES20.glDeleteTextures(1, new int[]{mOutTexture}, 0);
        if (mOffscreenSurface != null) {
            mOffscreenSurface.release();
            mOffscreenSurface = null;
        }
        mEglCore.makeNothingCurrent();
    }

    /**
     * Per frame: effect into mFrameBufferEP, LUT into mFrameBufferCamera, composition into
     * mFrameBufferResult, then the screen. After the swap come the optional encoder, photo,
     * capture, texture and frame-sender outputs, all from the same frame.
     */
    void doFrame(long timestampNanos) {
        Trace.beginSection("RenderThreadIteration");
        try {
            if (!mShouldDoFrame) {
                return;
            }
            // Whole seconds modulo 60; e.g. 125.3 s of uptime gives 5, and the count is sent and
            // reset when this value first becomes 6.
            int seconds = (int) ((SystemClock.elapsedRealtimeNanos() / TimeUnit.SECONDS.toNanos(1)) % 60);
            if (seconds != mPrevSecond) {
                mRecordingListenerHandler.sendDrawFPS(mFpsCount);
                mPrevSecond = seconds;
                mFpsCount = 0;
            }
            mFpsCount++;

            // Other outputs make their own surfaces current, so the window surface is made current
            // again at the start of every frame.
            mWindowSurface.makeCurrent();

            BnBGLUtils.bindFrameBuffer(mPreferredRenderSize, mFrameBufferEP);

            /**
             * прорисовываем эффект и кадр с камера заложен в конекст,
             * тут же читаем чтоби пробросить дальше LUT драйверу
             */
            long surfaceTimestamp = mCameraEffectPlayer.draw();
            // -1 means the effect player produced no frame; the frame is skipped after being
            // counted, with nothing swapped or recorded.
            if (surfaceTimestamp == -1) {
                return;
            }

            BnBGLUtils.bindFrameBuffer(mPreferredRenderSize, mFrameBufferCamera);
            // The first argument of the LUT draw is true, and the source is the effect output
            // texture.
            mLutDriver.draw(true, mFrameBufferEP.getTextureId());
            BnBGLUtils.bindFrameBuffer(mPreferredRenderSize, mFrameBufferResult);

            //Compose surface video view or player content
            mRenderComposer.composeDraw(timestampNanos);

            // The screen pass uses mViewport from surfaceChanged rather than the render size.
            BnBGLUtils.bindScreenFrameBuffer(mViewport);
            /**
             * рисуем на результ в любом случае поверх всего
             */
            mTextureDrawer.draw(false, mFrameBufferResult.getTextureId());

            mWindowSurface.swapBuffers();

            if (mRecordBundle != null) {
                // The encoder gets the effect player's timestamp, while the texture output uses
                // timestampNanos.
                drawToEncoder(mRecordBundle, surfaceTimestamp);
            }

            if (mShouldTakePhoto) {
                drawToPhoto();
            }

            if (mCaptureFrame) {
                captureFrameInternal();
                mCaptureFrame = false;
            }

            // draw texture frame if needed
            if (shouldDrawTextureFrame) {
                drawToTexture(timestampNanos);
            }

            // if required, send frames to the frame sender listener
            if (mFrameSenderListener != null && shouldSendFrames) {
                // For 720x1280 the Y plane is 921,600 bytes and U and V are 230,400 each; new
                // direct buffers are allocated on every frame.
                int width = mPreferredRenderSize.getWidth();
                int height = mPreferredRenderSize.getHeight();
                // получаем кадр с видеоэффектом и самим видео с камеры

                ByteBuffer frame = mCameraEffectPlayer.readPixels(width, height);

                // конвертируем кадр в нужный формат (I420)
                if (frame != null) {
                    ByteBuffer yBuffer = ByteBuffer.allocateDirect(width * height);
                    ByteBuffer uBuffer = ByteBuffer.allocateDirect(width * height / 4);
                    ByteBuffer vBuffer = ByteBuffer.allocateDirect(width * height / 4);

                    // the frame is read as RGBA 8888
                    Camera2.setCameraRGBATo420(width, height, 4 * width, frame, yBuffer, uBuffer, vBuffer);

                    // его нужно еще повернуть (выравнивание кадра по экрану)
                    ByteBuffer yBuffer90 = ByteBuffer.allocateDirect(width * height);
                    ByteBuffer uBuffer90 = ByteBuffer.allocateDirect(width * height / 4);
                    ByteBuffer vBuffer90 = ByteBuffer.allocateDirect(width * height / 4);

                    Camera2.rotate420(width, height, yBuffer, uBuffer, vBuffer, yBuffer90, uBuffer90, vBuffer90);

                    // rotated data
                    mFrameSenderListener.sendVideoFrameI420(
                            yBuffer90,
                            height,
                            uBuffer90,
                            height / 2,
                            vBuffer90,
                            height / 2,
                            height,
                            width,
                            null
                    );
                }
            }
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Does nothing until prepareGl has created the texture surface.
     */
    private void drawToTexture(long timestampNanos) {
        if (mTextureWindowSurface != null) {
            drawDefaultFrameOnSurface(mTextureWindowSurface, mPreferredRenderSize.getWidth(), mPreferredRenderSize.getHeight(), timestampNanos);
        }
    }

    /**
     * Draw default frame with effect on surface
     */
    private void drawDefaultFrameOnSurface(WindowSurface windowSurface, int width, int height, long timestampNanos) {
        // The debug group marks this pass in GL debugging tools and is popped at the end of the
        // method.
        GLES31Ext.glPushDebugGroupKHR(GLES31Ext.GL_DEBUG_SOURCE_APPLICATION_KHR, 1, -1, "createExtTextureTum");
        windowSurface.makeCurrent();
        GLES20.glViewport(0, 0, width, height);

        // Draws the effect result into the current surface at the given size.
        mCameraEffectPlayer.captureBlit(width, height);

        // надо поставить этот интервал (через presentationTime)
        windowSurface.setPresentationTime(mRecordBaseFrame + (long)(mRecordSpeedK * (timestampNanos - mRecordBaseFrame)));

        windowSurface.swapBuffers();
        if (mSurfaceTexture != null) {
            // This latches the frame just swapped into mTextureWindowSurface into mOutTexture,
            // whose id is sent below.
            mSurfaceTexture.updateTexImage();
            // The 4x4 texture transform is read after updateTexImage so it matches the latched
            // frame.
            float[] transformMatrixTexture = new float[16];
            mSurfaceTexture.getTransformMatrix(transformMatrixTexture);
            // и надо отсылать инфу про впереключение (mSurfaceTexture.updateTexImage();)

            mRecordingListenerHandler.sendTextureFrame(
                    mOutTexture,
                    width,
                    height,
                    mSurfaceTexture.getTimestamp(),
                    transformMatrixTexture
            );
        }
        GLES31Ext.glPopDebugGroupKHR();
    }

    /**
     * Returns null until preRunInit has started the camera thread.
     */
    CameraMsgSender getCameraHandler() {
        return mCameraHandler;
    }

    /**
     * A second call while pending or recording is ignored. The state is checked again because
     * prepareRecordBundle resets it to NO_RECORDING on failure, and then the camera is not told
     * that recording started.
     */
    void startRecording(String outputFile, CaptureMicParams captureMicParams, float speed, boolean useHevcIfPossible) {
        if(mRecordStatus == RecordStatus.NO_RECORDING) {
            mRecordStatus = RecordStatus.RECORD_PENDING;
            prepareRecordBundle(outputFile, captureMicParams, speed, useHevcIfPossible);
            if (mRecordStatus == RecordStatus.RECORD_PENDING) {
                mCameraHandler.sendRecordStatus(true);
            }
        }
    }

    /**
     * A PENDING recording has not encoded a frame yet, so listeners get sendNoRecording, and a
     * bundle that has already arrived is stopped. The status always ends as NO_RECORDING.
     */
    void stopRecording() {
        // Listeners and the camera are notified on every call, even when nothing was recording.
        mCameraListenerHandler.recordStarted(false);
        mCameraHandler.sendRecordStatus(false);
        if(mRecordStatus == RecordStatus.RECORD_IN_PROGRESS) {
            stopEncoder();
        } else if (mRecordStatus == RecordStatus.RECORD_PENDING){
            stopEncoder();
            mRecordingListenerHandler.sendNoRecording();
        }
        mRecordStatus = RecordStatus.NO_RECORDING;
    }

    /**
     * Sets the speed scaling and base time, builds the audio sources from the composer, adds the
     * microphone if requested, and passes the bundle to the record-start thread. Any exception
     * resets the state and is reported as a camera error. A speed of 0 yields an infinite factor
     * rather than an exception, since the division is in double.
     */
    private void prepareRecordBundle(String outputFile, CaptureMicParams captureMicParams, float speed, boolean useHevcIfPossible) {
        try {
            Log.d(TAG, "startEncoder, filename = " + outputFile
                    + ", recordAudio = " + captureMicParams
                    + ", speed = " + speed
                    + ", useHevcIfPossible = " + useHevcIfPossible
            );
            mRecordSpeedK = 1. / speed;
            mRecordBaseFrame = System.nanoTime();
            // Copied so that adding the microphone source does not change the composer's own list.
            List<AudioEncodeSourceParams> encodeSourceParams = new ArrayList(mRenderComposer.getAudioEncodeParams());

            // Composer sources may not use the microphone; the exception is caught below and
            // reported.
            for (int currentSourceIndex = 0; currentSourceIndex < encodeSourceParams.size(); currentSourceIndex++) {
                if (encodeSourceParams.get(currentSourceIndex).isMicUsed()) {
                    throw new IllegalArgumentException("Not supported audio record with mic here");
                }
            }
            if (captureMicParams.getShouldCaptureMic()) {
                encodeSourceParams.add(new AudioEncodeSourceParams.Mic(captureMicParams.getEnableEchoCanceler()));
            }
            RecordBundle recordBundle = new RecordBundle(
                    outputFile,
                    speed,
                    mHandler,
                    mRecordingListenerHandler,
                    mPreferredRenderSize,
                    encodeSourceParams,
                    useHevcIfPossible
            );

            mRecordStartHandler.sendPrepareRecord(recordBundle);
        } catch (Exception e) {
            mRecordStatus = RecordStatus.NO_RECORDING;
            mCameraListenerHandler.sendCameraError(e);
        }
    }

    /**
     * The read happens in the next doFrame, after that frame has been composed.
     */
    void captureFrame() {
        mCaptureFrame = true;
    }

    /**
     * Reads the last composed frame and restores the default frame buffer afterwards.
     */
    private void captureFrameInternal() {
        if (mFrameBufferResult != null) {
            int w = mFrameBufferResult.getWidth();
            int h = mFrameBufferResult.getHeight();

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferResult.getFrameBufferId());
            readAndSendFrameBuffer(w, h);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    private void readAndSendFrameBuffer(int w, int h) {
        // Four bytes per pixel for RGBA; e.g. 720x1280 needs 3,686,400 bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                buf);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buf);
        mCameraListenerHandler.onPictureTaken(bmp);
    }

    /**
     * No-op while the bundle has not arrived yet; handleRecordBundle stops a late bundle itself.
     */
    private void stopEncoder() {
        if(mRecordBundle != null) {
            mRecordBundle.stopRecording();
        }
    }

    /**
     * Drops the bundle so doFrame stops feeding it, and stops the composer playback started in
     * drawToEncoder.
     */
    void onRecordingCompleted() {
        if (mRecordBundle != null) {
            mRecordBundle.release();
        }
        mRecordBundle = null;
        mRenderComposer.stop();
    }

    /**
     * Skips the frame while the composer is not ready or the encoder surface cannot be set up. An
     * IllegalStateException from the encoder is reported and stops the recording. After the first
     * encoded frame, a pending recording becomes in progress.
     */
    private void drawToEncoder(RecordBundle recordBundle, long timestampNanos) {
        if (!mRenderComposer.isReadyToPlay()){
            return;
        }

        try {
            recordBundle.frameAvailableSoon();
        } catch (IllegalStateException e) {
            if (mCameraListenerHandler != null) {
                mCameraListenerHandler.sendCameraError(e);
            }
            stopRecording();
            return;
        }

        if (!recordBundle.setupSurface(mEglCore, timestampNanos)) {
            return;
        }

        // Starts composer playback with the bundle's audio sender, so its audio follows the frames
        // being encoded.
        mRenderComposer.play(recordBundle.getAudioSender(), timestampNanos);

        // Draws into the default frame buffer at the render size, not at the screen viewport.
        BnBGLUtils.bindScreenFrameBuffer(mPreferredRenderSize);
        //render frame buffer texture to output surface:
        mTextureDrawer.draw(false, mFrameBufferResult.getTextureId());

        long encodedTimeNanos = recordBundle.swapBuffers(timestampNanos);
        // E.g. 1,500,000,000 ns of encoded time is reported as 1500 ms.
        long encodedTimeMs = CoreTimeUtils.nano2milli(encodedTimeNanos);
        mRecordingListenerHandler.sendRecordingProgress(encodedTimeMs);
        if (mRecordStatus == RecordStatus.RECORD_PENDING){
            mRecordStatus = RecordStatus.RECORD_IN_PROGRESS;
        }
    }

    private void drawToPhoto() {
        RenderBuffer photoRenderBuffer = mPhotoBuffer;
        PhotoHandler photoHandler = mPhotoHandler;
        // If either is missing, mShouldTakePhoto stays set and the capture is retried on the next
        // frame.
        if (photoRenderBuffer != null && photoHandler != null) {
            mShouldTakePhoto = false;
            int width = mPreferredRenderSize.getWidth();
            int height = mPreferredRenderSize.getHeight();
            // A new frame buffer at the render size is filled and handed to the photo thread;
            // mPhotoBuffer itself is released once the handoff is done.
            RenderBuffer mFrameBufferPhoto = RenderBuffer.prepareFrameBuffer(width, height, false);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferPhoto.getFrameBufferId());
            GLES20.glViewport(0, 0, width, height);

            mCameraEffectPlayer.captureBlit(width, height);

            // Finishes all GL work so the frame buffer is complete before another thread reads it.
            GLES20.glFinish();
            photoHandler.sendFrameCaptured(mFrameBufferPhoto);
            mPhotoHandler = null;
            photoRenderBuffer.release();
            mPhotoBuffer = null;
        }
    }

    /**
     * The photo is taken in the next doFrame. The output file is only used when a new photo thread
     * is created, so a call made while a handler is still pending keeps the earlier file.
     */
    void takePhoto(String outputFile) {
        mShouldTakePhoto = true;
        if (mPhotoHandler == null) {
            mPhotoHandler = new PhotoThread(mEglCore, getHandler(), mRecordingListenerHandler, outputFile)
                    .startAndGetHandler();
        }
        if (mPhotoBuffer == null) {
            mPhotoBuffer = RenderBuffer.prepareFrameBuffer(720, 1280, false);
        }
    }

    /**
     * Releases the frame buffer and its texture
     *
     * @param renderBuffer object
     */
    void freeBuffer(RenderBuffer renderBuffer) {
        renderBuffer.release();
    }

    void stopDoFrame() {
        mShouldDoFrame = false;
    }

    void resumeDoFrame() {
        mShouldDoFrame = true;
    }

    /**
     * Processes the photo through the effect player. A null result sends nothing. For 90 or 270
     * degree orientations the sides are swapped, e.g. 1280x720 becomes w 720, h 1280. With a LUT
     * path, the LUT is applied in native code. A zero LUT side or any throwable falls back to
     * sending the unprocessed result.
     */
    void handleProcessPhoto(FullImageDataParams photo, PixelFormatType pixelFormatType, ProcessImageParams processImageParams) {
        long time = System.currentTimeMillis();
        ByteBuffer result = mCameraEffectPlayer.processImage(
                Objects.requireNonNull(photo),
                Objects.requireNonNull(pixelFormatType),
                Objects.requireNonNull(processImageParams)
        );
        if (result != null) {
            int w, h;
            if (photo.getCameraOrientation() == CameraOrientation.DEG_90 || photo.getCameraOrientation() == CameraOrientation.DEG_270) {
                w = photo.getHeight();
                h = photo.getWidth();
            } else {
                w = photo.getWidth();
                h = photo.getHeight();
            }

            if (mLutPath != null) {
                try {
                    Bitmap lutBitmap;
                    try (FileInputStream lutStream = new FileInputStream(mLutPath)) {
                        // A failed decode leaves lutBitmap null; the next line then throws, and
                        // the catch below sends the unprocessed photo.
                        lutBitmap = BitmapFactory.decodeStream(lutStream);
                    }
                    int lutDimension = LutUtils.getLutSide(lutBitmap.getWidth(), lutBitmap.getHeight());
                    if (lutDimension == 0) {
                        Log.e(TAG, "Invalid color effect size, path = " + mLutPath);
                        mRecordingListenerHandler.sendPhotoProcessed(result, w, h);
                        return;
                    }
                    ByteBuffer processed = ByteBuffer.allocateDirect(result.capacity());
                    // Four bytes per LUT pixel; rewound because copyPixelsToBuffer advances the
                    // position.
                    ByteBuffer lutByteBuffer = ByteBuffer.allocateDirect(lutBitmap.getWidth() * lutBitmap.getHeight() * 4);
                    lutBitmap.copyPixelsToBuffer(lutByteBuffer);
                    lutByteBuffer.rewind();

                    long lutStartTime = System.currentTimeMillis();

                    processLut(
                            lutBitmap.getWidth(),
                            lutBitmap.getHeight(),
                            w,
                            h,
                            lutDimension,
                            lutByteBuffer,
                            result,
                            processed
                    );
                    Log.d(TAG, "Time to process color effect = " + (System.currentTimeMillis() - lutStartTime) + "ms, path = " + mLutPath);

                    processed.rewind();// Reset position for new reading

                    mRecordingListenerHandler.sendPhotoProcessed(processed, w, h);
                    Log.d(TAG, "Total time to process color effect = " + (System.currentTimeMillis() - time) + "ms, path = " + mLutPath);
                } catch (Throwable throwable) {
                    Log.e(TAG, "Cannot apply color effect = " + mLutPath);
                    mRecordingListenerHandler.sendPhotoProcessed(result, w, h);
                }
            } else {
                Log.d(TAG, "Color effect path is not set for taken photo");
                mRecordingListenerHandler.sendPhotoProcessed(result, w, h);
            }
        }
    }

    /**
     * The path is stored even before mLutDriver exists, so photo processing can still use it.
     */
    void handleApplyLUT(String lutPath) {
        mLutPath = lutPath;
        if(mLutDriver != null) mLutDriver.loadFromPath(lutPath);
    }
    void handleApplyLUTIntensity(float intensity) {
        mLutIntensity = intensity;
        if(mLutDriver != null) mLutDriver.setLutIntensity(intensity);
    }

    /**
     * Effect loading and unloading are requested asynchronously from the effect player.
     */
    void handleApplyEffect(String effectPath) {
        mCameraEffectPlayer.loadEffectAsync(effectPath, null);
    }

    void handleUnloadEffect() {
        mCameraEffectPlayer.unloadEffectAsync();
    }

    void handlePipVideoSource(PictureInPictureSourceParams sourceParams) {
        // Requests carrying Uri.EMPTY, compared by reference, are ignored.
        if (mPipVideoSource != null && sourceParams.getUri() != Uri.EMPTY){
            mPipVideoSource.input(Collections.singletonList(sourceParams));
        }
    }

    void handlePiPComposition(PiPParamsComposition compositionParams) {
        mRenderComposer.setComposition(compositionParams);
    }

    /**
     * The length is passed directly to the composer's seekTo.
     */
    void handleTotalVideoLength(long videoLength) {
        mRenderComposer.seekTo(videoLength);
    }

    void handleRecordBundle(RecordBundle recordBundle) {
        mRecordBundle = recordBundle;
        // A bundle that arrives after the recording was stopped is stopped too, and released once
        // it completes.
        if (mRecordStatus != RecordStatus.RECORD_PENDING) {
            stopEncoder();
            return;
        }
        // Playback is prepared here; drawToEncoder does not encode until the composer reports
        // ready to play.
        mRenderComposer.prepareToPlay();
        if (mCameraListener != null) {
            // Called directly on the listener rather than through mCameraListenerHandler.
            mCameraListener.onRecordingChanged(true);
        }
    }

}
