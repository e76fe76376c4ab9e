/*
 * Restores saved effects only after both the mask data source has emitted and a list of effects
 * has been given, in either order, since each event calls checkForCompletion, which returns early
 * until both are present. Each saved param is then converted to a typed effect, with nulls
 * dropped. Each drawable is registered with the action helper, if one exists. The effects are
 * added to the repository, and observers get a one-shot Event.
 */
package com.fenriro.sdk.veui.ui.editor

import androidx.lifecycle.MediatorLiveData
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.veui.domain.SerializableEffectParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams

internal class MaskEffectsDeserializationLiveData(private val viewModel: EditorViewModel) :
    MediatorLiveData<Event<Unit>>() {

    private var effectsToRestore: List<SerializableEffectParams>? = null
    internal var isMasksLoaded: Boolean = false

    init {
        addSource(viewModel.arEffectHandler.arMasksData) {
            isMasksLoaded = true
            checkForCompletion()
        }
    }

    fun setEffects(effects: List<SerializableEffectParams>) {
        effectsToRestore = effects
        checkForCompletion()
    }

    internal fun checkForCompletion() {
        val effects = effectsToRestore ?: return

        if (!isMasksLoaded) {
            return
        }

        // Every element must be a SerializableTimedEffectParams, otherwise this cast throws.
        val typedEffects = effects.mapNotNull { effectParams ->
            viewModel.convertToTypedEffect(effectParams as SerializableTimedEffectParams)
        }

        // Put drawables for actions into active effects map.
        typedEffects.forEach { typedTimedEffect ->
            val drawable = typedTimedEffect.drawable
            viewModel.actionEffectsHelper?.put(drawable, drawable.type)
        }

        viewModel.effectsRepository.addEffects(typedEffects)

        // Notify observers that the effects are restored.
        value = Event(Unit)
    }
}
