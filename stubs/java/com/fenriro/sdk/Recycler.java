/*
 * Stand-in for the native face-AR effect player's resource release (com.fenriro.sdk.Recycler),
 * which can't be had. The stand-in holds no native resources, so there is nothing to free.
 */
package com.fenriro.sdk;

public final class Recycler {
    private Recycler() {
    }

    public static void recycle(Object object) {
    }
}
