/*
 * Stand-in for the native face-AR effect player (com.fenriro.sdk.effect_player), which can't be
 * had: the current effect. The stand-in has no script engine, so calls into the effect's script
 * do nothing and give no result.
 */
package com.fenriro.sdk.effect_player;

import java.util.function.Consumer;

public final class Effect {
    Effect() {
    }

    public void callJsMethod(String method, String params) {
    }

    public void evalJs(String code, Consumer<String> resultCallback) {
    }
}
