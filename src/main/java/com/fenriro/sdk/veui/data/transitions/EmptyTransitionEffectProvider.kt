/*
 * Supplies the "empty" transition: one EmptyTransitionDrawable made per provider and returned by
 * every provide() call, along with its class, id and title, icon and thumbnail resources.
 */
package com.fenriro.sdk.veui.data.transitions

import com.fenriro.sdk.core.effects.EffectDrawable
import com.fenriro.sdk.effects.ve.R
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider

class EmptyTransitionEffectProvider : TransitionEffectProvider<EffectDrawable> {

    /**
     * A single instance, so clazz matches what provide() returns.
     */
    private val emptyDrawable = EmptyTransitionDrawable()

    override fun provide(): EffectDrawable = emptyDrawable

    override val clazz: Class<out EffectDrawable> = emptyDrawable.javaClass
    override val id: String = "empty"
    override val titleRes: Int = R.string.transition_effect_empty
    override val iconRes: Int = R.drawable.ic_transition_empty
    override val thumbRes: Int = R.drawable.ic_transition_thumb_empty
}
