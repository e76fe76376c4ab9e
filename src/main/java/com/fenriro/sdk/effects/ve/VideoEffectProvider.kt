package com.fenriro.sdk.effects.ve

import com.fenriro.sdk.core.effects.EffectProvider

/**
 * A catalogue entry of an effect: its class, id, name, icon and colour, and a maker.
 */
interface VideoEffectProvider<T> : EffectProvider<T> {
    val clazz: Class<T>
    val nameRes: Int
    val iconRes: Int
    val colorRes: Int
    val id: String
}
