/*
 * Drives the camera SDK player's AR masks, beauty mask and color LUTs, and publishes the resulting
 * state through LiveData. prepareData registers a permanent observer on the repository's effects
 * and starts loading them. Each successful result is passed to submitLutsEffects and then filtered
 * and sorted into arMasks. Selection calls (toggle, set, apply, download) move lastMaskEffect,
 * which decides the checked entry in the posted mask list and the mask-applied flag. Applying an
 * effect registers a listener that posts an action provider once the player activates it, and
 * release must be called to remove the permanent observer.
 */
package com.fenriro.sdk.cameraui.data

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.fenriro.android.sdk.camera.CameraSdkManagerProvider
import com.fenriro.sdk.arcloud.data.source.ArEffectsRepository
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.arcloud.data.source.model.EffectsLoadingResult
import com.fenriro.sdk.core.OnEffectActivatedListener
import com.fenriro.sdk.core.data.BaseArEffectHandler
import com.fenriro.sdk.core.data.OrderProvider
import com.fenriro.sdk.core.domain.DefaultActionDataProvider
import com.fenriro.sdk.core.domain.EffectPlayerActionDataManager
import com.fenriro.sdk.core.domain.EffectPlayerActionDataProvider
import com.fenriro.sdk.core.effects.ArEffectInfo
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.ext.sortWithOrder
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CameraAREffectHandler(
    context: Context,
    internal val sdkManagerProvider: CameraSdkManagerProvider,
    val maskEffectsAssetsPath: String?,
    val maskBeauty: String?,
    private val arEffectsRepository: ArEffectsRepository,
    private val ioDispatcher: CoroutineDispatcher,
    colorFilterOrderProvider: OrderProvider,
    private val maskOrderProvider: OrderProvider,
    private val effectPlayerActionDataManager: EffectPlayerActionDataManager,
) : BaseArEffectHandler(
    context,
    1000,
    colorFilterOrderProvider,
) {

    /**
     * Not cached: each read asks the provider for the current player.
     */
    val canApplyAReffects get() = sdkManagerProvider.provide().canApplyAREffects()

    val beautificationEffectAppliedData: MutableLiveData<Event<Boolean>> = MutableLiveData()
    val checkableArMasksData: MutableLiveData<List<CheckableArEffect>> = MutableLiveData()
    val maskEffectAppliedData: MutableLiveData<Boolean> = MutableLiveData()
    val effectErrorData: MutableLiveData<Event<Exception>> = MutableLiveData()
    /**
     * Starts at Event(false), so observers see text as unsupported before any mask has been
     * applied.
     */
    val maskSupportTextData: MutableLiveData<Event<Boolean>> = MutableLiveData(Event(false))
    val effectActionProvider: MutableLiveData<EffectPlayerActionDataProvider> = MutableLiveData()

    private var beautyMaskEffect: ArEffect? = null
    /**
     * Sentinel meaning no mask; it is first in arMasks and is passed as the uncheckable entry, so
     * comparing lastMaskEffect to it tells whether a real mask is selected.
     */
    private val normalMaskEffect: ArEffect by lazy { ArEffect(typeId = 1001) }
    private val arMasks: MutableList<ArEffect> = mutableListOf()
    /**
     * Names of effects whose download is still running; it blocks a second download of the same
     * name and is passed into the checkable list.
     */
    private val downloadingData: MutableList<String> = mutableListOf()
    private var lastMaskEffect = normalMaskEffect

    /**
     * NONE skips lazy synchronization; one listener instance is reused by every applyEffect call,
     * and postValue lets the callback post from a non-main thread.
     */
    private val effectActivatedListener by lazy(LazyThreadSafetyMode.NONE) {
        object : OnEffectActivatedListener {
            override fun onEffectActivated(path: String) {
                effectActionProvider.postValue(
                    buildActionProvider(path)
                )
            }
        }
    }

    /**
     * A success feeds both LUTs and masks from the same list; an error still republishes the
     * existing arMasks so observers get a list alongside the error event.
     */
    private val effectsObserver: Observer<EffectsLoadingResult<List<ArEffect>>> =
        Observer { result ->
            when (result) {
                is EffectsLoadingResult.Success -> {
                    submitLutsEffects(result.data)
                    submitMasksEffects(result.data)
                }

                is EffectsLoadingResult.Error -> {
                    effectErrorData.postValue(Event(result.exception))

                    // post current masks list on error
                    postCheckableMasks()
                }
            }
        }

    /**
     * Re-evaluated on every access, so removeObserver in release only detaches the observer if
     * observeEffects returns the same LiveData instance that prepareData observed.
     */
    private val effectsData: LiveData<EffectsLoadingResult<List<ArEffect>>> get() = arEffectsRepository.observeEffects()

    /**
     * Order is base prepare, then observer registration, then the load request; observeForever is
     * not bound to a lifecycle, so release is required.
     */
    fun prepareData(coroutineScope: CoroutineScope) {
        // Call base preparation function
        prepare()

        effectsData.observeForever(effectsObserver)

        coroutineScope.launch {
            // trigger effects loading
            arEffectsRepository.getEffects()
        }
    }

    fun isMaskApplied() = lastMaskEffect != normalMaskEffect

    /**
     * Always targets lastMaskEffect's uri, so the text goes to whichever mask was last selected.
     */
    fun applyTextToEffect(text: String, color: Int) {
        val player = sdkManagerProvider.provide()
        player.applyTextOnMask(
            Uri.parse(lastMaskEffect.uri),
            text,
            color
        )
    }

    /**
     * Does nothing unless both names are non-blank and submitMasksEffects found an effect named
     * maskBeauty; lastMaskEffect is left unchanged.
     */
    fun applyBeautyEffect() {
        if (!maskBeauty.isNullOrBlank() && !maskEffectsAssetsPath.isNullOrBlank()) {
            beautyMaskEffect?.let {
                sdkManagerProvider.provide()
                    .applyEffect(it.uri, effectActivatedListener)
            }
        }
    }

    fun cancelBeautyEffect() {
        // Unloads only when no regular mask is selected, so a user-chosen mask is not removed by
        // turning beauty off.
        if (lastMaskEffect == beautyMaskEffect || lastMaskEffect == normalMaskEffect) {
            cancelMask()
        }
    }

    /**
     * lastMaskEffect is set first and reset to normalMaskEffect in both fallback branches; an
     * effect the action data manager reports as unavailable is unloaded and only logged.
     */
    fun applyMaskEffect(effect: ArEffect) {
        lastMaskEffect = effect

        val effectUri = Uri.parse(effect.uri)
        when {
            effectUri == Uri.EMPTY -> {
                lastMaskEffect = normalMaskEffect
                cancelMask()
            }
            effectPlayerActionDataManager.isEffectAvailable(effect) -> {
                sdkManagerProvider.provide().apply {
                    applyEffect(effect.uri, effectActivatedListener)
                    handleTextOnMask(effect)
                }
            }

            else -> {
                lastMaskEffect = normalMaskEffect
                cancelMask()
                Log.w(
                    "BaseArEffectHandler",
                    "Feature ${effect.name} is not allowed in your plan. Please contact Fenriro sales manager"
                )
            }
        }
        // Posts false after either fallback and true only when a real mask was applied.
        maskEffectAppliedData.postValue(lastMaskEffect != normalMaskEffect)
    }

    /**
     * When the mask supports text, any previous text is cleared by applying an empty string with a
     * transparent color.
     */
    private fun handleTextOnMask(effectData: ArEffect) {
        val sdkManager = sdkManagerProvider.provide()
        val uri = Uri.parse(effectData.uri)

        sdkManager.supportsTextOnMask(uri).also { supportsTextOnMask ->
            maskSupportTextData.postValue(Event(supportsTextOnMask))
            if (supportsTextOnMask) {
                resetMaskText()
            }
        }
    }

    /**
     * Asks the player for the effect's info at the activated path and wraps it in a provider from
     * the action data manager.
     */
    internal fun buildActionProvider(path: String): EffectPlayerActionDataProvider {
        val effectDetails = sdkManagerProvider.provide().effectPlayer.getArEffectInfo(path)
        return effectPlayerActionDataManager.createProvider(effectDetails)
    }

    /**
     * Runs the actions one after another, in list order, on ioDispatcher; the caller suspends
     * until all have been invoked.
     */
    suspend fun invokeEffectPlayerMethod(actionDataList: List<String>) {
        withContext(ioDispatcher) {
            actionDataList.forEach {
                sdkManagerProvider.provide().effectPlayer.invokeAction(it)
            }
        }
    }

    /**
     * Resets every mask output to an empty state, but leaves lastMaskEffect alone; callers reset
     * it themselves where needed.
     */
    fun cancelMask() {
        effectActionProvider.postValue(DefaultActionDataProvider(ArEffectInfo()))
        sdkManagerProvider.provide().unloadEffect()
        maskEffectAppliedData.postValue(false)
        maskSupportTextData.postValue(Event(false))
    }

    fun applyLutEffect(colorEffectUri: String?) {
        // Null or empty means no color filter, so the LUT is cleared instead.
        if (colorEffectUri.isNullOrEmpty()) {
            cancelLutEffect()
        } else {
            sdkManagerProvider.provide().applyLUT(colorEffectUri)
        }
    }

    fun applyLutEffectIntensity(intensity: Float) {
        sdkManagerProvider.provide().applyLUTIntensity(intensity)
    }

    fun cancelLutEffect() {
        // Passing null to applyLUT removes the LUT, after which the base class's last LUT record
        // is reset.
        sdkManagerProvider.provide().applyLUT(null)
        resetLastLutEffect()
    }

    fun toggleBeautyEffect() {
        val appliedEvent = beautificationEffectAppliedData.value
        // No event yet counts as off: the first toggle enables beauty, the next one disables it.
        setBeautyEffect(appliedEvent == null || !appliedEvent.peekContent())
    }

    /**
     * Only updates state and the mask list; it does not apply or cancel any effect on the player.
     * setValue requires the main thread.
     */
    fun setBeautyEffect(enabled: Boolean) {
        lastMaskEffect = normalMaskEffect
        beautificationEffectAppliedData.value = Event(enabled)
        maskEffectAppliedData.value = false
        postCheckableMasks()
    }

    /**
     * Selecting an unchecked mask turns beauty off; tapping the checked one falls back to
     * normalMaskEffect. Neither branch touches the player.
     */
    fun toggleLastMaskEffect(checkableEffect: CheckableArEffect) {
        if (!checkableEffect.checked) {
            lastMaskEffect = checkableEffect.arEffect
            disableBeautification()
        } else {
            lastMaskEffect = normalMaskEffect
        }
        postCheckableMasks()
    }

    /**
     * Unlike toggleLastMaskEffect, no list is posted here.
     */
    fun setLastMaskEffect(checkableEffect: CheckableArEffect) {
        lastMaskEffect = checkableEffect.arEffect
    }

    /**
     * Duplicate requests for the same name are ignored while one is running; the list is reposted
     * first so the entry shows as downloading.
     */
    fun downloadEffect(checkableArEffect: CheckableArEffect, coroutineScope: CoroutineScope) {
        if (downloadingData.contains(checkableArEffect.arEffect.name).not()) {
            downloadingData += checkableArEffect.arEffect.name
            postCheckableMasks()

            coroutineScope.launch {
                arEffectsRepository.getEffectData(checkableArEffect.arEffect).also {
                    downloadingData -= checkableArEffect.arEffect.name
                    when (it) {
                        is EffectsLoadingResult.Success -> if (lastMaskEffect.name == checkableArEffect.arEffect.name) {
                            disableBeautification()
                            applyMaskEffect(it.data)
                        }

                        is EffectsLoadingResult.Error -> {
                            effectErrorData.postValue(Event(it.exception))
                            postCheckableMasks()
                        }
                    }
                }
            }
        }
    }

    fun release() {
        effectsData.removeObserver(effectsObserver)
        effectPlayerActionDataManager.release()
    }

    private fun disableBeautification() {
        // Writes only when beauty is currently on, so no redundant false event is emitted.
        if (beautificationEffectAppliedData.value?.peekContent() == true) {
            beautificationEffectAppliedData.value = Event(false)
        }
    }

    private fun postCheckableMasks() {
        // Built from arMasks, the current selection, normalMaskEffect as the entry that cannot be
        // checked, and the names being downloaded.
        checkableArMasksData.postValue(
            mapToCheckableList(
                list = arMasks,
                last = lastMaskEffect,
                uncheckableEffect = normalMaskEffect,
                downloadingEffects = downloadingData
            )
        )
    }

    private fun resetMaskText() {
        applyTextToEffect("", Color.TRANSPARENT)
    }

    private fun submitMasksEffects(effectsList: List<ArEffect>) {
        // The beauty mask is found by exact name and kept outside arMasks.
        beautyMaskEffect = effectsList.firstOrNull { it.name == maskBeauty }
        arMasks.apply {
            clear()
            add(normalMaskEffect)
            addAll(
                effectsList.regularMasks().sortWithOrder(maskOrderProvider.provide()) { it.name }
            )
        }
        postCheckableMasks()
    }

    /**
     * Background masks are allowed only when the license supports background separation.
     */
    private fun ArEffect.isNotProhibitedBackgroundMask(): Boolean =
        isBackgroundMask().not() || FenriroLicenseManager.license.supportsBgSeparation

    /**
     * Keeps type 1001 effects, excluding the beauty mask and prohibited background masks.
     */
    private fun List<ArEffect>.regularMasks(): List<ArEffect> = filter { arEffect ->
        arEffect.typeId == 1001 && arEffect.name != maskBeauty && arEffect.isNotProhibitedBackgroundMask()
    }

    private fun ArEffect.isBackgroundMask(): Boolean = name == "Background"

    /**
     * Returns normalMaskEffect's name, then inputSortedMasks as given, then the remaining posted
     * masks with selector-true entries first; for example, input [A] with masks normal, A, B
     * (false) and C (true) gives [normal, A, C, B]. Returns an empty list before any mask list has
     * been posted.
     */
    fun getSortedMasksNames(
        inputSortedMasks: List<String>,
        selector: (CheckableArEffect) -> Boolean
    ): List<String> {
        return checkableArMasksData.value?.let {
            val preparedSortedList = mutableListOf<String>()

            preparedSortedList.addAll(
                mutableListOf(normalMaskEffect.name).apply {
                    addAll(inputSortedMasks)
                }
            )
            preparedSortedList.addAll(
                it.filterNot { data -> data.arEffect.name in preparedSortedList }
                    .sortedByDescending(selector).map { data -> data.arEffect.name }
            )
            preparedSortedList
        } ?: emptyList()
    }
}
