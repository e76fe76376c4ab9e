/*
 * Callbacks that take an effect path: one at loading start, one once loaded.
 */
package com.fenriro.sdk.ve.render;

public interface OnEffectLoadingListener {
    void onEffectLoadingStart(String path);

    void onEffectLoaded(String path);
}
