/*
 * Loads AR effects, both as the full list and one by one. It exposes each as a one-shot suspend
 * result or as LiveData, and results come wrapped in EffectsLoadingResult.
 */
package com.fenriro.sdk.arcloud.data.source

import androidx.lifecycle.LiveData
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.arcloud.data.source.model.EffectsLoadingResult

interface ArEffectsRepository {

    suspend fun getEffects(): EffectsLoadingResult<List<ArEffect>>

    fun observeEffects(): LiveData<EffectsLoadingResult<List<ArEffect>>>

    suspend fun getEffectData(effect: ArEffect): EffectsLoadingResult<ArEffect>

    /**
     * Single effects are observed by name, while getEffectData takes the effect object itself.
     */
    fun observeEffect(effectName: String): LiveData<EffectsLoadingResult<ArEffect>>

    suspend fun prepareInitialEffects()
}
