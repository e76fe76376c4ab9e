package com.fenriro.sdk.core.threads;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Handler bound to the Looper of the thread that creates it, holding its owner weakly so that a
 * queued message does not keep the owner alive.
 */
public abstract class WeakHandler<T> extends Handler {

    private final WeakReference<T> mThread;

    /**
     * Call {@link android.os.Looper#prepare()} in the current thread before.
     */
    public WeakHandler(final T thread) {
        super();
        mThread = new WeakReference<>(thread);
    }

    /**
     * Null once the owner has been collected.
     */
    public T getThread() {
        return mThread.get();
    }

    /**
     * Booleans travel in Message.arg1 as 1 or 0.
     */
    protected static int getIntForBoolean(final boolean value) {
        return value ? 1 : 0;
    }

    protected static boolean getBooleanFromInt(final int value) {
        return value == 1;
    }
}
