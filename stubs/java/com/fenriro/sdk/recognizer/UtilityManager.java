/*
 * Stand-in for the native face-AR effect player's face recognizer set-up
 * (com.fenriro.sdk.recognizer), which can't be had. There are no recognition models to load, so
 * initialize and release do nothing.
 */
package com.fenriro.sdk.recognizer;

import java.util.List;

public final class UtilityManager {
    private UtilityManager() {
    }

    public static void initialize(List<String> resourcePaths, String token) {
    }

    public static void release() {
    }
}
