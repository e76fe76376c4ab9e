package com.fenriro.sdk.core.gl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * An EGL surface of an {@link EglCore}: a window surface or an offscreen pbuffer.
 */
public class EglSurfaceBase {

    private static final String TAG = "EglSurfaceBase";

    protected final EglCore mEglCore;

    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

    protected EglSurfaceBase(final EglCore eglCore) {
        mEglCore = eglCore;
    }

    protected void createWindowSurface(final Object surface) {
        if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        mEGLSurface = mEglCore.createWindowSurface(surface);
    }

    protected void createOffscreenSurface(final int width, final int height) {
        if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        mEGLSurface = mEglCore.createOffscreenSurface(width, height);
    }

    /**
     * Releases the EGL surface. The EglCore stays usable.
     */
    public void release() {
        if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
            mEglCore.releaseSurface(mEGLSurface);
            mEGLSurface = EGL14.EGL_NO_SURFACE;
        }
    }

    /**
     * Makes the context current on this surface for drawing and reading.
     */
    public void makeCurrent() {
        if (!makeCurrentResult()) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Like {@link #makeCurrent()}, but reports a failure instead of throwing.
     */
    public boolean makeCurrentResult() {
        final boolean result = mEglCore.makeCurrent(mEGLSurface);
        if (!result) {
            Log.w(TAG, "eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        return result;
    }

    /**
     * Posts the frame drawn on this surface. Returns false on an EGL error.
     */
    public boolean swapBuffers() {
        final boolean result = mEglCore.swapBuffers(mEGLSurface);
        if (!result) {
            Log.d(TAG, "WARNING: swapBuffers() failed");
        }
        return result;
    }

    /**
     * Time stamp of the next frame passed to swapBuffers, which a video encoder takes as the
     * frame's presentation time.
     */
    public void setPresentationTime(final long nsecs) {
        mEglCore.setPresentationTime(mEGLSurface, nsecs);
    }
}
