package com.fenriro.sdk.veui.ui.editor

import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Restore effects coroutine
 */
internal suspend fun EditorViewModel.restoreEffectsCoroutine() {
    // Any earlier timeout job is cancelled, so only one runs. If no mask, LUT or filter info
    // signal cancels it within EFFECTS_LOADING_WAIT_TIMEOUT_MS, EffectsNotLoaded is posted.
    effectsWaitLoadingJob?.cancel()
    effectsWaitLoadingJob = viewModelScope.launch(EmptyCoroutineContext) {
        delay(EFFECTS_LOADING_WAIT_TIMEOUT_MS)
        // Effects were not loaded in time.
        inconsistentEditorStateData.postValue(Event(InconsistentEditorState.EffectsNotLoaded))
    }
    isEffectRestorationInProgress.set(true)
    val serializedArEffects =
        SessionJsonSerializer.deserializeEditorEffects(sessionHelper.getSessionParamsFile())
    serializedEffects = serializedArEffects
    // addSource, setting LiveData values and observe must run on the main thread.
    withContext(CoroutineDispatcherProvider.Main) {
        maskLoadedMediatorData.addSource(maskEffectsDeserializationLiveData) {
            effectsWaitLoadingJob?.cancel()
            maskLoadedMediatorData.postValue(Unit)
        }

        maskLoadedMediatorData.addSource(lutEffectsLoadingLiveData) {
            effectsWaitLoadingJob?.cancel()
            maskLoadedMediatorData.postValue(Unit)
        }

        // Masks data also drives the deserialization LiveData from here, setting its loaded flag
        // and rechecking completion.
        maskLoadedMediatorData.addSource(arEffectHandler.arMasksData) {
            maskEffectsDeserializationLiveData.isMasksLoaded = true
            maskEffectsDeserializationLiveData.checkForCompletion()
        }
        effectsRepository.deserializeNonMaskEffects(serializedArEffects)

        filtersGroupRepository.setEffectInfoObserver {
            effectsWaitLoadingJob?.cancel()
            // Filter effects are restored only when filter info arrives; without serialized
            // effects nothing is set.
            serializedEffects?.let {
                lutEffectsLoadingLiveData.setEffects(EffectType.FILTER, it)
            }
        }

        arEffectHandler.arEffectsList.observe(masksRepositoryObserver)
        arEffectHandler.arEffectsList.observe(glQueueRepositoryObserver)
    }
}
