/*
 * Stand-in for the native face-AR effect player's pixel layouts (com.fenriro.sdk.types), which
 * can't be had: the byte order of one pixel in EffectPlayer.processImage's output.
 */
package com.fenriro.sdk.types;

public enum PixelFormat {
    RGB,
    RGBA,
    BGR,
    BGRA,
    ARGB
}
