/*
 * Keeps a working copy of one stack's effect drawables while an editing action runs, so the action
 * can be committed or rolled back. put and undo change only the copy, done returns it, and cancel
 * compares it with the starting drawables.
 */
package com.fenriro.sdk.veui.domain

import androidx.annotation.IntDef
import com.fenriro.sdk.core.effects.EffectDrawable
import com.fenriro.sdk.ve.effects.TypedTimedEffect
import com.fenriro.sdk.veui.ext.containsUuid
import com.fenriro.sdk.veui.ext.drawablesStack
import java.util.Stack

internal class ActionEffectsHelper(
    val currentEffects: Stack<TypedTimedEffect<*>>,
    val recentDrawTypeId: Int
) {

    private val currentDrawables = currentEffects.drawablesStack()
    /**
     * Starts as a copy of currentDrawables, so containsChanges is false until put or undo changes
     * this stack.
     */
    private val newDrawables = Stack<EffectDrawable>().apply { addAll(currentDrawables) }

    /**
     * Drawables of any other type are silently ignored.
     */
    fun put(e: EffectDrawable, type: Int) {
        if (type == recentDrawTypeId) {
            newDrawables.push(e)
        }
    }

    fun containsChanges() = newDrawables != currentDrawables

    fun containsAppliedEffectsOfType(effectType: Int): Boolean =
        newDrawables.any { it.type == effectType }

    fun containsAppliedEffects(): Boolean = newDrawables.isNotEmpty()

    fun cancel() = if (currentDrawables.isEmpty()) {
        Stack<ActionEffect>().apply {
            addAll(
                newDrawables.map { ActionEffect(it, ACTION_REMOVE) }
            )
        }
    } else {
        // Example: starting [A, B], then B is undone and C is put, giving [A, C]; cancel returns
        // REMOVE C, then RESTORE B, matching drawables by uuid.
        val added = newDrawables
            .filter { drawable -> !currentDrawables.containsUuid(drawable.uuid) }
            .map { ActionEffect(it, ACTION_REMOVE) }
        val removed = currentDrawables
            .filter { drawable -> !newDrawables.containsUuid(drawable.uuid) }
            .map { ActionEffect(it, ACTION_RESTORE) }
        Stack<ActionEffect>().apply {
            addAll(added)
            addAll(removed)
        }
    }

    /**
     * Returns the working stack itself, not a copy.
     */
    fun done(): Stack<EffectDrawable> = newDrawables

    /**
     * Can pop a drawable that was present at the start, which cancel then lists for restoring.
     */
    fun undo(): EffectDrawable? =
        if (newDrawables.isEmpty()) null else newDrawables.pop()

    data class ActionEffect(val effect: EffectDrawable, @ActionTypes val type: Int)

    @IntDef(ACTION_REMOVE, ACTION_RESTORE)
    @Retention(AnnotationRetention.SOURCE)
    annotation class ActionTypes

    companion object {
        const val ACTION_REMOVE = 10
        const val ACTION_RESTORE = 11
    }
}
