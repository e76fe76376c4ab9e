package com.fenriro.sdk.core.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * Owns an EGL display and context. Surfaces made with it are wrapped by {@link EglSurfaceBase}.
 * An EglCore and its surfaces are used on one thread; a context made current there stays current
 * until another one is made current or {@link #makeNothingCurrent()} is called.
 */
public final class EglCore {

    private static final String TAG = "EglCore";

    /**
     * The surfaces are going to feed a video encoder (EGL_RECORDABLE_ANDROID).
     */
    public static final int FLAG_RECORDABLE = 0x01;

    /**
     * Ask for an OpenGL ES 3 context and fall back to 2 when the device has none.
     */
    public static final int FLAG_TRY_GLES3 = 0x02;

    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay mEGLDisplay;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig mEGLConfig;

    /**
     * @param sharedContext context to share textures and buffers with, or null
     * @param flags         a combination of FLAG_RECORDABLE and FLAG_TRY_GLES3
     */
    public EglCore(EGLContext sharedContext, final int flags) {
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }

        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        final int[] version = new int[2];
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            mEGLDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        if ((flags & FLAG_TRY_GLES3) != 0) {
            final EGLConfig config = getConfig(flags, 3);
            if (config != null) {
                final EGLContext context = createContext(config, sharedContext, 3);
                if (EGL14.eglGetError() == EGL14.EGL_SUCCESS && context != EGL14.EGL_NO_CONTEXT) {
                    mEGLConfig = config;
                    mEGLContext = context;
                }
            }
        }
        if (mEGLContext == EGL14.EGL_NO_CONTEXT) {
            final EGLConfig config = getConfig(flags, 2);
            if (config == null) {
                throw new RuntimeException("Unable to find a suitable EGLConfig");
            }
            final EGLContext context = createContext(config, sharedContext, 2);
            checkEglError("eglCreateContext");
            mEGLConfig = config;
            mEGLContext = context;
        }
    }

    private EGLContext createContext(final EGLConfig config, final EGLContext sharedContext, final int version) {
        final int[] attributes = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, version,
                EGL14.EGL_NONE
        };
        return EGL14.eglCreateContext(mEGLDisplay, config, sharedContext, attributes, 0);
    }

    private EGLConfig getConfig(final int flags, final int version) {
        final int renderableType = version >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        final int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                // Replaced by EGL_RECORDABLE_ANDROID below when recording is asked for.
                EGL14.EGL_NONE, 0,
                EGL14.EGL_NONE
        };
        if ((flags & FLAG_RECORDABLE) != 0) {
            attributes[attributes.length - 3] = EGL_RECORDABLE_ANDROID;
            attributes[attributes.length - 2] = 1;
        }
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(mEGLDisplay, attributes, 0, configs, 0, configs.length, numConfigs, 0)
                || numConfigs[0] <= 0) {
            Log.w(TAG, "unable to find RGBA8888 / " + version + " EGLConfig");
            return null;
        }
        return configs[0];
    }

    /**
     * Releases the context and the display. Surfaces must be released before, and the EglCore is
     * unusable after.
     */
    public void release() {
        if (mEGLDisplay != null && mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
        }
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLConfig = null;
    }

    /**
     * The context to pass as the shared context of another EglCore.
     */
    public EGLContext getEGLContext() {
        return mEGLContext;
    }

    /**
     * @param surface a Surface or a SurfaceTexture
     */
    EGLSurface createWindowSurface(final Object surface) {
        final int[] attributes = {EGL14.EGL_NONE};
        final EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface, attributes, 0);
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    EGLSurface createOffscreenSurface(final int width, final int height) {
        final int[] attributes = {
                EGL14.EGL_WIDTH, width,
                EGL14.EGL_HEIGHT, height,
                EGL14.EGL_NONE
        };
        final EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, attributes, 0);
        checkEglError("eglCreatePbufferSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    void releaseSurface(final EGLSurface eglSurface) {
        EGL14.eglDestroySurface(mEGLDisplay, eglSurface);
    }

    /**
     * Returns false when EGL refuses, for example when the window behind the surface is gone.
     */
    boolean makeCurrent(final EGLSurface eglSurface) {
        return EGL14.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext);
    }

    /**
     * Detaches the context from this thread.
     */
    public void makeNothingCurrent() {
        if (!EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    boolean swapBuffers(final EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(mEGLDisplay, eglSurface);
    }

    void setPresentationTime(final EGLSurface eglSurface, final long nsecs) {
        EGLExt.eglPresentationTimeANDROID(mEGLDisplay, eglSurface, nsecs);
    }

    private static void checkEglError(final String msg) {
        final int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}
