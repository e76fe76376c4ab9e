package com.fenriro.android.sdk.ve.timeline.`object`

import androidx.lifecycle.MediatorLiveData
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.veui.domain.effects.ObjectEffect

/**
 * LiveData that will emit Event<Unit> when effects are not empty and thumbsMeta != null
 */
private class SelectEffectBarrier(model: ObjectEffectEditorViewModel) : MediatorLiveData<Event<Unit>>() {

    /**
     * Last value seen from each source; both are needed before emitting.
     */
    private var thumbsMeta: ThumbCollectorThread.ResultVideoThumbsMeta? = null
    private var effects: List<ObjectEffect> = emptyList()

    init {
        addSource(model.effectListData) {
            effects = it
            triggerEvent()
        }
        addSource(model.thumbsMetaData) {
            thumbsMeta = it
            triggerEvent()
        }
    }

    /**
     * Emits on every change of either source once both hold, so it can fire repeatedly; an empty
     * list emits nothing.
     */
    private fun triggerEvent() {
        if (effects.isNotEmpty() && thumbsMeta != null) {
            value = Event(Unit)
        }
    }
}
