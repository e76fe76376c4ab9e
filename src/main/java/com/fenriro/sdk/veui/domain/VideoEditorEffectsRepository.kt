/*
 * Keeps the editor's timed effects in one shared Effects object, split into a speed stack and a
 * visual stack, plus a separate list of music effects, and pushes each change to registered
 * listeners. Changes to the stacks end with notifyEffectsCallbacks, while changes to the music
 * list notify the music listeners through the musicEffects setter. Adding or removing a speed
 * effect also rebuilds the music list from the speed stack, so music listeners fire before effect
 * listeners. Queries filter the stacks by the drawable's integer type, and reset restores volume,
 * clears both collections and notifies both listener sets.
 */
package com.fenriro.sdk.veui.domain

import android.os.ParcelUuid
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import com.fenriro.sdk.ve.effects.TypedTimedEffect
import com.fenriro.sdk.ve.effects.VisualTimedEffect
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.recalculateEffect
import java.util.Stack
import java.util.UUID

class VideoEditorEffectsRepository : EffectsRepository {
    /**
     * Sets of lambdas, so registering the same instance twice keeps it once and removal needs that
     * same instance.
     */
    private val effectsCallbacks = mutableSetOf<(Effects) -> Unit>()
    private val musicEffectsCallbacks = mutableSetOf<(List<MusicEffect>) -> Unit>()

    /**
     * Always the same instance: every change mutates it in place, so listeners receive the same
     * object each time.
     */
    override val effects = Effects()

    override fun addEffect(effect: TypedTimedEffect<*>) {
        // A new color (type 0) effect replaces the current LUT
        if (effect.drawable.type == 0) {
            effects.removeLut()
        }

        // An effect that is neither speed nor visual is not stored, but listeners are still
        // notified.
        when (effect) {
            is SpeedTimedEffect -> {
                effects.speedStack.push(effect)
                // Music timing depends on the speed stack, so it is recalculated right after the
                // push.
                recalculateMusicEffects()
            }

            is VisualTimedEffect -> effects.visualStack.push(effect)
        }
        notifyEffectsCallbacks(effects)
    }

    /**
     * The parameter shadows the property, hence this.effects below; unlike addEffect, no LUT is
     * removed for type 0.
     */
    override fun addEffects(effects: List<TypedTimedEffect<*>>) {
        effects.onEach { effect ->
            when (effect) {
                is SpeedTimedEffect -> {
                    this.effects.speedStack.push(effect)
                }

                is VisualTimedEffect -> {
                    this.effects.visualStack.push(effect)
                }

                else -> {}
            }
        }
        // Music is recalculated at most once for the whole batch, and only if it held a speed
        // effect.
        if (effects.filterIsInstance<SpeedTimedEffect>().isNotEmpty()) {
            recalculateMusicEffects()
        }
        notifyEffectsCallbacks(this.effects)
    }

    override fun updateEffect(effect: TypedTimedEffect<*>): Boolean {
        // The || short-circuits, so the speed stack is searched only when no visual effect
        // matched; every entry with that uuid is removed.
        val removed = effects.visualStack.removeAll { it.provideUuid() == effect.provideUuid() }
                || effects.speedStack.removeAll { it.provideUuid() == effect.provideUuid() }
        if (removed) {
            // Re-adding pushes the effect on top of its stack and notifies listeners; when nothing
            // matched, false is returned with no notification.
            addEffect(effect)
        }

        return removed
    }

    override fun removeLut(): Boolean {
        return if (effects.removeLut()) {
            notifyEffectsCallbacks(effects)
            true
        } else {
            false
        }
    }

    override fun removeEffect(uuid: UUID): Boolean {
        // Looked up before removal, because afterwards its type can no longer be checked.
        val effectToRemove = effects.getEffect(uuid)
        val isSpeedEffect = effectToRemove is SpeedTimedEffect

        return if (effects.removeEffect(uuid)) {
            if (isSpeedEffect) {
                recalculateMusicEffects()
            }
            notifyEffectsCallbacks(effects)
            true
        } else {
            false
        }
    }

    override fun addEffectsCallback(callback: (Effects) -> Unit) {
        effectsCallbacks.add(callback)
    }

    override fun removeEffectsCallback(callback: (Effects) -> Unit) {
        effectsCallbacks.remove(callback)
    }

    override fun containsVisualEffect(): Boolean {
        // Each query scans a snapshot taken by toList.
        return effects.visualStack.toList().any { it.drawable.type == 1 }
    }

    override fun containsMaskEffect(): Boolean {
        return effects.visualStack.toList().any { it.drawable.type == 4 }
    }

    override fun containsColorEffect(): Boolean {
        return effects.visualStack.toList().any { it.drawable.type == 0 }
    }

    override fun containsTimeEffect(): Boolean {
        return effects.speedStack.toList().isNotEmpty()
    }

    override fun containsObjectEffect(): Boolean {
        // True for any of types 7, 2 or 10.
        return effects.visualStack.toList().any {
            it.drawable.type == 7
                    || it.drawable.type == 2
                    || it.drawable.type == 10
        }
    }

    override fun containsTextEffect(): Boolean {
        return effects.visualStack.toList().any { it.drawable.type == 7 }
    }

    override fun containsStickerEffect(): Boolean {
        return effects.visualStack.toList().any { it.drawable.type == 2 }
    }

    override fun containsBlurEffect(): Boolean {
        return effects.visualStack.toList().any { it.drawable.type == 6 }
    }

    override fun containsCaptionsEffect(): Boolean {
        return effects.toList().any { it.drawable.type == 10 }
    }

    override fun findEffect(uuid: UUID): TypedTimedEffect<*>? {
        return effects.getEffect(uuid)
    }

    override fun timeEffects(): Stack<TypedTimedEffect<*>> {
        // Only speed-stack entries whose drawable type is 3 are returned.
        return extractEffectsByType(effects.speedStack, 3)
    }

    override fun visualEffects(): Stack<TypedTimedEffect<*>> {
        return extractEffectsByType(effects.visualStack, 1)
    }

    override fun maskEffects(): Stack<TypedTimedEffect<*>> {
        return extractEffectsByType(effects.visualStack, 4)
    }

    override fun objectEffects(): Stack<TypedTimedEffect<*>> {
        // Grouped by type in the order 7, 2, 6, 10 rather than in the visual stack's order; type 6
        // is included here, unlike in containsObjectEffect.
        return Stack<TypedTimedEffect<*>>().apply {
            addAll(extractEffectsByType(effects.visualStack, 7))
            addAll(extractEffectsByType(effects.visualStack, 2))
            addAll(extractEffectsByType(effects.visualStack, 6))
            addAll(extractEffectsByType(effects.visualStack, 10))
        }
    }

    private fun extractEffectsByType(
        source: Stack<out TypedTimedEffect<*>>,
        type: Int
    ): Stack<TypedTimedEffect<*>> {
        val result = Stack<TypedTimedEffect<*>>()
        // Iterates in stack order and pushes, so matching effects keep their relative order.
        source.forEach { effect ->
            if (effect.drawable.type == type) {
                result.push(effect)
            }
        }
        return result
    }

    private val internalMusicEffects = mutableListOf<MusicEffect>()
    /**
     * The getter hands out the backing list itself; the setter refills it in place and notifies
     * music listeners.
     */
    override var musicEffects: List<MusicEffect>
        get() = internalMusicEffects
        set(new) {
            internalMusicEffects.clear()
            internalMusicEffects.addAll(new)
            notifyMusicEffectsCallbacks(internalMusicEffects)
        }

    override fun addMusicEffect(effect: MusicEffect) {
        // Upsert by uuid: with [A, B] and B' sharing B's uuid, the result is [A, B'] at the same
        // position; otherwise the effect is appended.
        internalMusicEffects.withIndex()
            .firstOrNull { (_, e) -> e.uuid == effect.uuid }
            ?.let { (i, _) -> internalMusicEffects[i] = effect }
            ?: internalMusicEffects.add(effect)
        notifyMusicEffectsCallbacks(internalMusicEffects)
    }

    override fun removeMusicEffect(uuid: ParcelUuid): Boolean {
        // Listeners are notified only when at least one entry was removed.
        val result = internalMusicEffects.removeAll { it.uuid == uuid }
        if (result) {
            notifyMusicEffectsCallbacks(internalMusicEffects)
        }
        return result
    }

    private fun recalculateMusicEffects() {
        val musicEditorEffects = musicEffects.filterIsInstance<EditorMusicEffect>()
        // Assigning through the setter notifies music listeners; entries that are not
        // EditorMusicEffect are left out of the rebuilt list.
        musicEffects = musicEditorEffects.map { it.recalculateEffect(effects.speedStack) }
    }

    private fun notifyEffectsCallbacks(effects: Effects) {
        effectsCallbacks.forEach { it.invoke(effects) }
    }

    private fun notifyMusicEffectsCallbacks(effects: List<MusicEffect>) {
        musicEffectsCallbacks.forEach { it.invoke(effects) }
    }

    override fun addMusicEffectsCallback(callback: (List<MusicEffect>) -> Unit) {
        musicEffectsCallbacks.add(callback)
    }

    override fun removeMusicEffectsCallback(callback: (List<MusicEffect>) -> Unit) {
        musicEffectsCallbacks.remove(callback)
    }

    /**
     * 1.0f is the default that videoVolumeHasChanged compares against exactly.
     */
    override var videoVolume: Float = 1.0f

    override fun videoVolumeHasChanged(): Boolean {
        return videoVolume != 1.0f
    }

    override fun reset() {
        videoVolume = 1.0f
        effects.clear()
        // Goes through the setter, so music listeners fire before the effects listeners below.
        musicEffects = emptyList()

        notifyEffectsCallbacks(effects)
    }
}
