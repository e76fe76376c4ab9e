/*
 * Stand-in for the native face-AR effect player (com.fenriro.sdk.effect_player), which can't be
 * had: options of EffectPlayer.processImage. The stand-in applies no effect, so none is read.
 */
package com.fenriro.sdk.effect_player;

public final class ProcessImageParams {
    public ProcessImageParams(Object options) {
    }
}
