package com.fenriro.sdk.core.effects

/**
 * Makes an effect of type [T] each time it is asked.
 */
fun interface EffectProvider<T> {
    fun provide(): T
}
