package com.fenriro.sdk.core.threads;

import android.os.Handler;
import android.os.Looper;

/**
 * Thread with its own Looper and a handler of type H bound to it. Subclasses build the handler in
 * constructHandler and may set up and tear down their state in preRunInit and postRunClear, which
 * both run on this thread.
 */
public abstract class BaseWorkThread<H extends Handler> extends Thread {

    private final Object mStartLock = new Object();

    /**
     * True between the end of preRunInit and the end of the loop.
     */
    protected volatile boolean mReady = false;

    /**
     * Set on this thread before preRunInit, so it is usable from preRunInit on.
     */
    protected volatile H mHandler;

    public BaseWorkThread(final String name) {
        super(name);
    }

    /**
     * Called on this thread after its Looper is prepared.
     */
    protected abstract H constructHandler();

    protected void preRunInit() {
    }

    protected void postRunClear() {
    }

    @Override
    public void run() {
        Looper.prepare();
        mHandler = constructHandler();
        try {
            preRunInit();
        } finally {
            // Waiters are released even if preRunInit throws, so startAndGetHandler never hangs.
            synchronized (mStartLock) {
                mReady = true;
                mStartLock.notifyAll();
            }
        }

        Looper.loop();

        postRunClear();
        synchronized (mStartLock) {
            mReady = false;
        }
    }

    /**
     * Blocks until preRunInit has finished on this thread.
     */
    public void waitUntilReady() {
        synchronized (mStartLock) {
            while (!mReady) {
                try {
                    mStartLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Starts the thread and returns its handler once preRunInit has finished.
     */
    public H startAndGetHandler() {
        start();
        waitUntilReady();
        return mHandler;
    }

    public H getHandler() {
        return mHandler;
    }

    /**
     * Ends the loop once the current message is handled. Call it on this thread.
     */
    public void shutdown() {
        final Looper looper = Looper.myLooper();
        if (looper != null) {
            looper.quit();
        }
    }

    /**
     * Drops every message still queued for the handler.
     */
    protected void releaseHandler() {
        final H handler = mHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
