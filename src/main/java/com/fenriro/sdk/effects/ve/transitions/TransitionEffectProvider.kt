package com.fenriro.sdk.effects.ve.transitions

import com.fenriro.sdk.core.effects.EffectProvider

/**
 * A catalogue entry of a transition: its class, id, title, icon and thumbnail, and a maker.
 */
interface TransitionEffectProvider<T> : EffectProvider<T> {
    val clazz: Class<out T>
    val id: String
    val titleRes: Int
    val iconRes: Int
    val thumbRes: Int
}
