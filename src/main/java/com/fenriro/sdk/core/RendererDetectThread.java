/*
 * Reads the GL renderer string by creating a temporary EGL context on a dedicated worker thread.
 * startAndGetRenderer starts the thread and waits until it is ready. On that thread, preRunInit
 * makes an offscreen surface current and stores GL_RENDERER in mRenderer. The caller then posts a
 * message whose handler shuts the thread down, and postRunClear releases the EGL objects.
 */
package com.fenriro.sdk.core;

import android.opengl.GLES30;
import android.os.Message;

import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.core.gl.EglCore;
import com.fenriro.sdk.core.gl.EglSurfaceBase;
import com.fenriro.sdk.core.gl.OffscreenSurface;
import com.fenriro.sdk.core.threads.BaseWorkThread;
import com.fenriro.sdk.core.threads.WeakHandler;

public class RendererDetectThread extends BaseWorkThread<RendererDetectThread.GLHandler> {

    private String mRenderer;

    private EglCore mEglCore;
    private EglSurfaceBase mSurface;

    /**
     * Any message shuts the thread down, whatever its what value. If the weak reference yields
     * null, the thread is already gone and the message is ignored.
     */
    static class GLHandler extends WeakHandler<RendererDetectThread> {

        GLHandler(RendererDetectThread t) {
            super(t);
        }

        @Override
        public void handleMessage(Message msg) {
            RendererDetectThread t = getThread();
            if (t == null) {
                return;
            }
            t.shutdown();
        }
    }

    @Override
    protected GLHandler constructHandler() {
        return new GLHandler(this);
    }

    public RendererDetectThread() {
        super("GLDetectThread");
        mRenderer = "";
    }

    /**
     * The GL string is returned only if preRunInit has finished by the time waitUntilReady
     * returns. Otherwise the field still holds the constructor's empty string.
     */
    public String startAndGetRenderer(){
        if (!mReady){
            super.start();
            waitUntilReady();
        }

        mHandler.sendEmptyMessage(0);
        return mRenderer;
    }


    @Override
    protected void preRunInit() {
        mEglCore = new EglCore(null, 2);
        // glGetString needs a current context, and an offscreen surface provides one without any
        // window.
        mSurface = new OffscreenSurface(mEglCore, 128, 128);
        mSurface.makeCurrent();

        mRenderer = GLES30.glGetString(GLES30.GL_RENDERER);
        BnBGLUtils.checkGlErrorNoException("Create GL Context Thread = " + getName());
    }

    @Override
    protected void postRunClear() {
        // The null checks allow cleanup after preRunInit failed partway. The context is made
        // non-current before the surface and then the core are released.
        EglCore eglCore = mEglCore;
        EglSurfaceBase surface = mSurface;

        if (eglCore != null)
            eglCore.makeNothingCurrent();
        if (surface != null)
            surface.release();
        if (eglCore != null)
            eglCore.release();

        mEglCore = null;
        mSurface = null;
    }

}
