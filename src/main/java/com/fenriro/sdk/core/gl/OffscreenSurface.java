package com.fenriro.sdk.core.gl;

/**
 * Offscreen (pbuffer) EGL surface, mostly used only to make a context current.
 */
public class OffscreenSurface extends EglSurfaceBase {

    public OffscreenSurface(final EglCore eglCore, final int width, final int height) {
        super(eglCore);
        createOffscreenSurface(width, height);
    }
}
