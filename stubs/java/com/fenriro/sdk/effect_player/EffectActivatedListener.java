/*
 * Stand-in for the native face-AR effect player (com.fenriro.sdk.effect_player), which can't be
 * had: told the path of each effect that a load makes current ("" after an unload).
 */
package com.fenriro.sdk.effect_player;

public interface EffectActivatedListener {
    void onEffectActivated(String url);
}
