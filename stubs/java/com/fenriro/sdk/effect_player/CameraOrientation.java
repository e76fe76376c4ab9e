/*
 * Stand-in for the native face-AR effect player (com.fenriro.sdk.effect_player), which can't be
 * had: the rotation of a camera frame.
 */
package com.fenriro.sdk.effect_player;

public enum CameraOrientation {
    DEG_0,
    DEG_90,
    DEG_180,
    DEG_270
}
