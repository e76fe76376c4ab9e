package com.fenriro.sdk.core.gl;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * EGL surface drawing into a Surface or a SurfaceTexture: a screen, or the input surface of a
 * video encoder.
 */
public class WindowSurface extends EglSurfaceBase {

    private Surface mSurface;
    private final boolean mReleaseSurface;

    /**
     * @param releaseSurface whether {@link #release()} also releases the Surface
     */
    public WindowSurface(final EglCore eglCore, final Surface surface, final boolean releaseSurface) {
        super(eglCore);
        createWindowSurface(surface);
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    public WindowSurface(final EglCore eglCore, final SurfaceTexture surfaceTexture) {
        super(eglCore);
        createWindowSurface(surfaceTexture);
        mReleaseSurface = false;
    }

    @Override
    public void release() {
        super.release();
        if (mSurface != null) {
            if (mReleaseSurface) {
                mSurface.release();
            }
            mSurface = null;
        }
    }
}
