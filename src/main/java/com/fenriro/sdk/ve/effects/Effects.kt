/*
 * Keeps visual and speed timed effects in two separate stacks, sending each effect to one of them
 * by its drawable's kind, and finds or removes effects by their drawable's UUID. clear, put,
 * removeLut and removeEffect change this instance. removeByType, filter and deepCopy return a new
 * Effects with new stacks that still hold the same effect objects.
 */
package com.fenriro.sdk.ve.effects

import android.os.Parcelable
import com.fenriro.sdk.core.effects.SpeedEffectDrawable
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import kotlinx.parcelize.Parcelize
import java.util.Stack
import java.util.UUID

@Parcelize
data class Effects(
    val visualStack: Stack<VisualTimedEffect> = Stack(),
    val speedStack: Stack<SpeedTimedEffect> = Stack()
) : Parcelable {

    fun removeByType(@VisualDrawType drawType: Int): Effects {
        val newVisualEffectStack = Stack<VisualTimedEffect>()
            .apply { addAll(visualStack) }
        val newSpeedEffectStack = Stack<SpeedTimedEffect>()
            .apply { addAll(speedStack) }

        // copy alone would share the stacks, so fresh stacks are built first and the receiver's
        // stacks stay untouched by the removals below.
        val newEffects = copy(
            visualStack = newVisualEffectStack,
            speedStack = newSpeedEffectStack
        )
        newEffects.visualStack.removeAll { it.drawable.type == drawType }
        newEffects.speedStack.removeAll { it.drawable.type == drawType }

        return newEffects
    }

    fun clear() {
        visualStack.clear()
        speedStack.clear()
    }

    fun put(effects: List<TypedTimedEffect<*>>) {
        effects.forEach {
            // Effects whose drawable is neither kind are skipped. The casts throw
            // ClassCastException if an effect's class does not match its drawable kind.
            when (it.drawable) {
                is VisualEffectDrawable -> {
                    visualStack.push(it as VisualTimedEffect)
                }
                is SpeedEffectDrawable -> {
                    speedStack.push(it as SpeedTimedEffect)
                }
            }
        }
    }

    fun toList(): List<TypedTimedEffect<*>> {
        // Visual effects come first and speed effects second, each in stack order from bottom to
        // top.
        return (visualStack + speedStack).toList()
    }

    fun filter(predicate: (TypedTimedEffect<*>) -> Boolean): Effects {
        val newVisualEffectStack = Stack<VisualTimedEffect>()
            .apply {
                visualStack.forEach {
                    if (predicate(it)) {
                        add(it)
                    }
                }
            }

        val newSpeedEffectStack = Stack<SpeedTimedEffect>()
            .apply {
                speedStack.forEach {
                    if (predicate(it)) {
                        add(it)
                    }
                }
            }

        return copy(
            visualStack = newVisualEffectStack,
            speedStack = newSpeedEffectStack
        )
    }

    fun getEffect(uuid: UUID): TypedTimedEffect<*>? {
        // The visual stack is searched first, so a UUID found there hides any speed effect with
        // the same UUID.
        return visualStack.firstOrNull { it.provideUuid() == uuid }
            ?: speedStack.firstOrNull { it.provideUuid() == uuid }
    }

    // Drawable type 0 is the LUT effect
    fun removeLut(): Boolean {
        // Only the first matching effect's UUID is taken, but removeEffect then drops every visual
        // effect with that UUID. The result is false when no such effect exists.
        return visualStack.firstOrNull { it.drawable.type == 0 }?.provideUuid()?.let {
            removeEffect(it)
        } ?: false
    }

    fun removeEffect(uuid: UUID): Boolean {
        // The speed stack is searched only when nothing was removed from the visual stack.
        return visualStack.removeAll { it.provideUuid() == uuid }
                || speedStack.removeAll { it.provideUuid() == uuid }
    }

    /**
     * The stacks are new, but the effect objects are shared, so setStart or setEnd on one copy is
     * visible in the other.
     */
    fun deepCopy(): Effects {
        val copyVisualStack = visualStack.toList()
        val copySpeedStack = speedStack.toList()

        return Effects(
            visualStack = Stack<VisualTimedEffect>().also {
                copyVisualStack.forEach { visualTimedEffect -> it.push(visualTimedEffect) }
            },
            speedStack = Stack<SpeedTimedEffect>().also {
                copySpeedStack.forEach { speedTimedEffect -> it.push(speedTimedEffect) }
            }
        )
    }
}
