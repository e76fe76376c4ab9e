/*
 * Stand-in for the native face-AR effect player (com.fenriro.sdk.effect_player), which can't be
 * had: how rendering waits for frames. The stand-in renders nothing, so the mode is only kept.
 */
package com.fenriro.sdk.effect_player;

public enum ConsistencyMode {
    SYNCHRONOUS,
    ASYNCHRONOUS_CONSISTENT,
    ASYNCHRONOUS_INCONSISTENT,
    SYNCHRONOUS_WHEN_EFFECT_LOADED
}
