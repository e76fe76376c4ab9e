/*
 * UUID lookups over effect collections, and conversion of a timed-effect stack into a stack of its
 * drawables.
 */
package com.fenriro.sdk.veui.ext

import com.fenriro.sdk.core.effects.EffectDrawable
import com.fenriro.sdk.ve.effects.TypedTimedEffect

import java.util.Stack
import java.util.UUID

internal fun List<EffectDrawable>.containsUuid(uuid: UUID) = this.any { it.uuid == uuid }

internal fun Stack<TypedTimedEffect<*>>.drawablesStack(): Stack<EffectDrawable> =
    Stack<EffectDrawable>().apply {
        // A Stack iterates from bottom to top, so pushing in that order keeps the same stacking
        // order.
        this@drawablesStack.forEach {
            this.push(it.drawable)
        }
    }

internal fun Stack<out TypedTimedEffect<*>>.findEffectByUuid(uuid: UUID) =
    this.find { it.provideUuid() == uuid }
