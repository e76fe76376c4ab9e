/*
 * Handles a single photo per thread. preRunInit creates an EGL context that shares the render
 * thread's context and makes a 1x1 offscreen surface current, so this thread can read the render
 * thread's framebuffer. handleFrameCaptured reads the pixels, returns the buffer to the render
 * thread, writes a JPEG at quality 100, reports the file only if the write succeeded, and shuts
 * the thread down. postRunClear then releases the surface before the context.
 */
package com.fenriro.android.sdk.camera;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.fenriro.sdk.core.encoding.RecordingListenerHandler;
import com.fenriro.sdk.core.gl.EglCore;
import com.fenriro.sdk.core.gl.OffscreenSurface;
import com.fenriro.sdk.core.gl.RenderBuffer;
import com.fenriro.sdk.core.threads.BaseWorkThread;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes one photo: reads the captured frame buffer in a context shared with the render thread,
 * saves it as a JPEG file, hands the buffer back to the render thread to free and ends.
 */
class PhotoThread extends BaseWorkThread<PhotoHandler> {

    private static final String TAG = "PhotoThread";

    private final EglCore mShared;
    private final RenderHandler mRenderHandler;
    private final RecordingListenerHandler mRecordingListenerHandler;
    private final String mOutputFile;
    private EglCore mEglCore;
    private OffscreenSurface mOffscreenSurface;

    PhotoThread(EglCore shared, RenderHandler renderHandler, RecordingListenerHandler recordingListenerHandler, String outputFile) {
        super("PhotoThread");
        mShared = shared;
        mRenderHandler = renderHandler;
        mRecordingListenerHandler = recordingListenerHandler;
        mOutputFile = outputFile;
    }

    @Override
    protected PhotoHandler constructHandler() {
        return new PhotoHandler(this);
    }

    @Override
    protected void preRunInit() {
        mEglCore = new EglCore(mShared.getEGLContext(), 0);
        // The 1x1 surface exists only to make the context current; the pixels are read from the
        // buffer's own framebuffer.
        mOffscreenSurface = new OffscreenSurface(mEglCore, 1, 1);
        mOffscreenSurface.makeCurrent();
    }

    @Override
    protected void postRunClear() {
        if (mOffscreenSurface != null) {
            mOffscreenSurface.release();
            mOffscreenSurface = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
        }
    }

    void handleFrameCaptured(RenderBuffer renderBuffer) {
        final int w = renderBuffer.getWidth();
        final int h = renderBuffer.getHeight();
        // Four bytes per RGBA pixel: 1080 by 1920 needs 8,294,400 bytes.
        final ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderBuffer.getFrameBufferId());
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        // Rebinding 0 restores the default framebuffer once the read is done.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // glReadPixels has already copied the pixels into buf, so the render thread can free or
        // reuse the buffer right away.
        mRenderHandler.sendFreeBuffer(renderBuffer);

        // ARGB_8888 keeps its pixels in RGBA byte order in memory, which matches the bytes
        // glReadPixels wrote.
        final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buf);
        try (FileOutputStream out = new FileOutputStream(mOutputFile)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // Reached only if opening the file and compressing raised no IOException.
            mRecordingListenerHandler.sendPhotoReady(mOutputFile);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write photo " + mOutputFile, e);
        }
        // Frees the bitmap's pixel memory now instead of waiting for garbage collection.
        bmp.recycle();
        // One photo per thread: the render thread starts a new one for the next photo.
        shutdown();
    }
}
