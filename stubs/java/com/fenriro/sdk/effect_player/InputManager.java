/*
 * Stand-in for the native face-AR effect player (com.fenriro.sdk.effect_player), which can't be
 * had: touches sent to the current effect's script. The stand-in has no script, so they go
 * nowhere.
 */
package com.fenriro.sdk.effect_player;

import com.fenriro.sdk.types.Touch;

import java.util.Map;

public final class InputManager {
    InputManager() {
    }

    public void onTouchesBegan(Map<Long, Touch> touches) {
    }

    public void onTouchesMoved(Map<Long, Touch> touches) {
    }

    public void onTouchesEnded(Map<Long, Touch> touches) {
    }

    public void onTouchesCancelled(Map<Long, Touch> touches) {
    }
}
