package com.fenriro.android.sdk.ve.timeline.`object`

import android.os.ParcelUuid
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Observer that removes itself right after the very first value,
 * then looks up the effect with the initial uuid among the current effects,
 * selects it and moves the video to its start.
 */
private class InitialEffectObserver<T>(
    private val liveData: LiveData<T>,
    private val model: ObjectEffectEditorViewModel,
    private val initialSelectedEffectUuid: ParcelUuid,
) : Observer<T> {

    override fun onChanged(value: T) {
        // Removed first so later emissions never reselect the effect or move the video again.
        liveData.removeObserver(this)
        val selectedEffect = model.currentEffects.firstOrNull { it.uuid == initialSelectedEffectUuid }
        // With no effect matching the initial uuid, nothing is selected and the observer stays
        // removed.
        if (selectedEffect != null) {
            model.selectEffect(selectedEffect)
            model.setVideoPosition(selectedEffect.startOnTimelineMs.toInt(), true, false)
        }
    }
}
