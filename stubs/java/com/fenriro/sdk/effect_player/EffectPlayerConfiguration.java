/*
 * Stand-in for the native face-AR effect player (com.fenriro.sdk.effect_player), which can't be
 * had: the size of the frames that a player renders, unused as the stand-in renders nothing.
 */
package com.fenriro.sdk.effect_player;

public final class EffectPlayerConfiguration {
    private EffectPlayerConfiguration() {
    }

    public static EffectPlayerConfiguration create(int width, int height) {
        return new EffectPlayerConfiguration();
    }
}
