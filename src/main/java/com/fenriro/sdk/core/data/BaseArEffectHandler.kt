package com.fenriro.sdk.core.data

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.ext.sortWithOrder

/**
 * Base class for all objects that manages ArEffects.
 *
 * @param context - any context
 * @param lutEffectTypeId - effect type id that represents LUT effects
 */
open class BaseArEffectHandler(
    val context: Context,
    val lutEffectTypeId: Int,
    val colorFilterOrderProvider: OrderProvider
) {
    /**
     * After submitLutsEffects, the first entry is always normalLutEffect.
     */
    val luts: MutableList<ArEffect> = mutableListOf()

    val checkableLutsData = MutableLiveData<List<CheckableArEffect>>()
    val lutEffectAppliedData = MutableLiveData<Boolean>()

    /**
     * Contains LUT [ArEffect] for normal colors
     */
    val normalLutEffect: ArEffect by lazy {
        // Created once. Applied state is found by comparing against this instance with ArEffect
        // equality.
        ArEffect(
            typeId = lutEffectTypeId,
        )
    }

    /**
     * Current applied LUT effect
     */
    var lastLutEffect: ArEffect = normalLutEffect
        private set


    /**
     * Resets without posting to observers.
     */
    fun prepare() {
        lastLutEffect = normalLutEffect
    }

    /**
     * Replaces LUT effects with the ordered LUT effects from [effectsList]
     */
    fun submitLutsEffects(effectsList: List<ArEffect>) {
        // The normal entry goes first even when effectsList has no LUTs, so the list is never
        // empty after a submit.
        luts.clear()
        luts.add(normalLutEffect)

        // Sorting uses the raw names, and capitalising comes after, e.g. "vivid" becomes "Vivid".
        luts.addAll(
            effectsList.filter { it.typeId == lutEffectTypeId }
                .sortWithOrder(colorFilterOrderProvider.provide()) { it.name }
                .map { effect ->
                    effect.copy(name = effect.name.replaceFirstChar(Char::titlecase))
                }
        )

        postCheckableLuts()
    }

    fun resetLastLutEffect() {
        lastLutEffect = normalLutEffect
        postCheckableLuts()
    }

    /**
     * Check that at least one LUT effect is applied
     * which is not equal to normal lut effect
     */
    fun isLutEffectApplied(): Boolean = lastLutEffect != normalLutEffect

    fun toggleLastLutEffect(checkableEffect: CheckableArEffect) {
        // If effect is [checked], then pick normal effect instead
        lastLutEffect = when (checkableEffect.checked) {
            false -> checkableEffect.arEffect
            true -> normalLutEffect
        }
        postCheckableLuts()
    }

    /**
     * Method to save current [ArEffect] as last LUT effect instance
     */
    fun setLastLutEffect(checkableEffect: CheckableArEffect) {
        // Does not post, so observers stay stale until postCheckableLuts.
        lastLutEffect = checkableEffect.arEffect
    }

    fun mapToCheckableList(
        list: List<ArEffect>,
        last: ArEffect?,
        uncheckableEffect: ArEffect,
        downloadingEffects: List<String>? = null,
    ): List<CheckableArEffect> {
        return list.map {
            CheckableArEffect(
                it,
                it == last,
                it == uncheckableEffect,
                downloadingEffects?.contains(it.name) ?: false
            )
        }
    }

    /**
     * postValue works from any thread, but rapid calls may reach observers as only the last value.
     */
    fun postCheckableLuts() {
        checkableLutsData.postValue(
            mapToCheckableList(luts, lastLutEffect, normalLutEffect)
        )
        lutEffectAppliedData.postValue(lastLutEffect != normalLutEffect)
    }

    protected companion object {
        const val TAG = "BaseArEffectHandler"
    }
}
