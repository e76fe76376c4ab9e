/*
 * Stand-in for the native face-AR effect player (com.fenriro.sdk.effect_player), which can't be
 * had: what EffectManager.getEffectInfo tells of an effect. The stand-in runs no effect script, so
 * no effect is known to use background separation or touches.
 */
package com.fenriro.sdk.effect_player;

public final class EffectInfo {
    EffectInfo() {
    }

    public boolean getUsesBgSeparation() {
        return false;
    }

    public boolean getUsesTouches() {
        return false;
    }
}
