/*
 * Stand-in for the native face-AR effect player's context holder (com.fenriro.sdk.utils), which
 * can't be had: keeps the application context that the native side would read.
 */
package com.fenriro.sdk.utils;

import android.content.Context;

public final class ContextProvider {
    private static volatile Context context;

    private ContextProvider() {
    }

    public static void setContext(Context context) {
        ContextProvider.context = context;
    }
}
