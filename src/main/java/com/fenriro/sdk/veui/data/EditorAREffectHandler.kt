/*
 * Turns the AR effects stream from ArEffectsRepository into mask Effect items for the editor and
 * tracks which masks are being downloaded. Repository success results and changes to the
 * downloading set both rebuild arMasksData, so each mask's isDownloading flag follows the set.
 * Load errors and download errors are merged into effectErrorData as one-shot Events. prepareData
 * registers a forever observer that hands success data and errors to the base class for color
 * filters, and release removes it, so the two calls must be paired.
 */
package com.fenriro.sdk.veui.data

import android.content.Context
import android.net.Uri
import android.webkit.URLUtil
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fenriro.sdk.arcloud.data.source.ArEffectsRepository
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.arcloud.data.source.model.EffectsLoadingResult
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.data.BaseArEffectHandler
import com.fenriro.sdk.core.data.OrderProvider
import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.ext.sortWithOrder
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.veui.domain.ColorGenerator
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorAREffectHandler(
    context: Context,
    colorEffectTypeId: Int,
    val maskBeauty: String?,
    private val arEffectsRepository: ArEffectsRepository,
    colorFilterOrderProvider: OrderProvider,
    private val maskOrderProvider: OrderProvider,
    private val colorGenerator: ColorGenerator,
) : BaseArEffectHandler(context, colorEffectTypeId, colorFilterOrderProvider, ) {

    private val effectsData = arEffectsRepository.observeEffects()

    private val currentDownloadingEffects = MutableLiveData<Set<String>>()
    /**
     * A repository error or loading result leaves the last mask list in place; a change of the
     * downloading set rebuilds from localEffectsData, which is empty unless the latest result is a
     * success.
     */
    val arMasksData: LiveData<List<Effect>> = MediatorLiveData<List<Effect>>().apply {
        addSource(effectsData) { result ->
            if (result is EffectsLoadingResult.Success) {
                value = toEffects(result.data)
            }
        }
        addSource(currentDownloadingEffects) {
            value = toEffects(localEffectsData)
        }
    }
    private val downloadingError = MutableLiveData<Event<Exception>>()
    val effectErrorData: LiveData<Event<Exception>> = MediatorLiveData<Event<Exception>>().apply {
        addSource(effectsData) { result ->
            if (result is EffectsLoadingResult.Error) {
                value = Event(result.exception)
            }
        }
        addSource(downloadingError) {
            value = it
        }
    }

    private val effectsObserver = Observer<EffectsLoadingResult<List<ArEffect>>> { result ->
        when (result) {
            is EffectsLoadingResult.Success -> {
                submitLutsEffects(result.data)
            }

            is EffectsLoadingResult.Error -> {
                postCheckableLuts()
            }
        }
    }

    internal val localEffectsData: List<ArEffect>
        get() = effectsData.value?.let {
            when (it) {
                is EffectsLoadingResult.Success -> it.data
                else -> emptyList()
            }
        } ?: emptyList()

    private val downloadingMasks: Set<String>
        get() = currentDownloadingEffects.value ?: emptySet()

    /**
     * Registration is switched to the main thread because LiveData.observeForever must be called
     * there.
     */
    suspend fun prepareData() = withContext(Dispatchers.Main.immediate) {
        effectsData.observeForever(effectsObserver)
    }

    suspend fun downloadEffect(effectName: String, coroutineScope: CoroutineScope) {
        withContext(Dispatchers.Main.immediate) {
            // The set is read and updated on the main thread before the job starts, so a second
            // call for the same name while the first is still running does nothing.
            if (effectName !in downloadingMasks) {
                currentDownloadingEffects.apply { value = downloadingMasks + effectName }
                coroutineScope.launch(CoroutineDispatcherProvider.IO) {
                    try {
                        // The effect is looked up in the latest successful list. A name that is not
                        // there is reported through the error stream.
                        val effect = localEffectsData.find {
                            it.name == effectName
                        } ?: throw IllegalArgumentException("Mask with $effectName name is not present in list")
                        val result = arEffectsRepository.getEffectData(effect)
                        if (result is EffectsLoadingResult.Error) {
                            // postValue is used because this runs on the IO dispatcher; only an
                            // error result is reported here.
                            downloadingError.apply { postValue(Event(result.exception)) }
                        }
                    } catch (e: IllegalArgumentException) {
                        downloadingError.apply { postValue(Event(e)) }
                    } finally {
                        // NonCancellable lets the name be removed from the set even when
                        // coroutineScope is cancelled, so the mask does not stay marked as
                        // downloading.
                        withContext(NonCancellable + Dispatchers.Main) {
                            currentDownloadingEffects.apply { value = downloadingMasks - effectName }
                        }
                    }
                }
            }
        }
    }

    internal fun toEffects(masks: List<ArEffect>): List<Effect> {
        return regularMasks(masks)
            .sortWithOrder(
                orderProvider = maskOrderProvider.provide(),
                sortKeyProvider = { it.name },
            ).map { arEffect ->
                Effect(
                    title = arEffect.name,
                    typeId = 1001,
                    effectUri = Uri.parse(arEffect.uri),
                    previewUri = when {
                        // A network URL preview is parsed as is, any other preview string is
                        // treated as a local file path, and a null preview becomes Uri.EMPTY in
                        // either branch.
                        URLUtil.isNetworkUrl(arEffect.preview) -> arEffect.preview?.let { Uri.parse(it) }
                            ?: Uri.EMPTY
                        else -> arEffect.preview?.let { Uri.fromFile(File(it)) } ?: Uri.EMPTY
                    },
                    provider = arEffect.toEffectProvider(),
                    colorInt = colorGenerator.generateColor(arEffect.name),
                    isDownloading = arEffect.name in downloadingMasks
                )
            }
    }

    fun release() {
        effectsData.removeObserver(effectsObserver)
    }

    private fun regularMasks(masks: List<ArEffect>): List<ArEffect> {
        // Keeps only type 1001 masks and drops the one named by maskBeauty and the two fixed
        // names, so these never appear in the mask list.
        return masks
            .filter { it.typeId == 1001 }
            .filter { it.name != maskBeauty }
            .filter { it.name != "XYScanner" }
            .filter { it.name != "Background" }
    }

    fun getSortedMasks(selector: (Effect) -> Boolean): List<Effect> {
        // Matching items come first because true sorts above false in descending order, and the
        // stable sort keeps their relative order; before any list is built the result is empty.
        return arMasksData.value?.sortedByDescending(selector) ?: emptyList()
    }
}
