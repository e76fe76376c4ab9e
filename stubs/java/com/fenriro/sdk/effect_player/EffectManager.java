/*
 * Stand-in for the native face-AR effect player (com.fenriro.sdk.effect_player), which can't be
 * had. Loading an effect makes it current (an empty path unloads) and tells the listeners at
 * once; nothing is rendered, and volume and size are not used.
 */
package com.fenriro.sdk.effect_player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EffectManager {
    private final List<EffectActivatedListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Effect current;

    EffectManager() {
    }

    public static EffectInfo getEffectInfo(String path) {
        return new EffectInfo();
    }

    public void setEffectVolume(float volume) {
    }

    public void setEffectSize(int width, int height) {
    }

    public void load(String path) {
        current = path == null || path.isEmpty() ? null : new Effect();
        for (EffectActivatedListener listener : listeners) {
            listener.onEffectActivated(path);
        }
    }

    public void loadAsync(String path) {
        load(path);
    }

    public Effect current() {
        return current;
    }

    public void addEffectActivatedListener(EffectActivatedListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeEffectActivatedListener(EffectActivatedListener listener) {
        listeners.remove(listener);
    }
}
