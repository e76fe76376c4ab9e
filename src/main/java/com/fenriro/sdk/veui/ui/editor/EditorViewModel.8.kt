package com.fenriro.sdk.veui.ui.editor

import android.net.Uri
import android.os.ParcelUuid
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.domain.DraftAlertType
import com.fenriro.sdk.core.domain.DraftConfig
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.effects.TypedTimedEffect
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageConsumer
import com.fenriro.sdk.veui.data.EditorAREffectHandler
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.SessionJsonSerializerHelper
import com.fenriro.sdk.veui.domain.ActionEffectsHelper
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.SerializableObjectEffectParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.ext.replace
import com.fenriro.sdk.veui.session.EditorSessionProvider
import com.fenriro.sdk.veui.ui.EditorBaseViewModel
import java.util.Stack
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorViewModel : EditorBaseViewModel(), VideoThumbsMessageConsumer {

    // Data holders ///////////////////////////////////////////////////////////////////////////
    @VisibleForTesting
    internal var actionEffectsHelper: ActionEffectsHelper? = null

    // Common stuff
    @VisibleForTesting
    internal lateinit var arEffectHandler: EditorAREffectHandler

    @VisibleForTesting
    internal lateinit var sessionHelper: EditorSessionHelper

    private lateinit var editorConfig: EditorConfig
    private lateinit var effectsRepository: EffectsRepository
    private lateinit var draftConfig: DraftConfig

    internal lateinit var sessionProvider: EditorSessionProvider

    @VisibleForTesting
    internal lateinit var isEffectRestorationInProgress: AtomicBoolean

    // Data //////////////////////////////////////////////////////////////////////////////////
    private lateinit var appliedEffectsStateData: MutableLiveData<AppliedEffectsState>
    private lateinit var effectsAppliedData: MutableLiveData<Boolean>
    private lateinit var objectsEffectsData: MutableLiveData<Set<ObjectEffect>>
    private lateinit var actionEventData: MutableLiveData<Event<NotEnoughSpaceEvent>>
    private lateinit var _nextActionData: MutableLiveData<Event<EditorNextAction>>

    // objects ///////////////////////////////////////////////////////////////////////////////
    object NotEnoughSpaceEvent

    // Jobs //////////////////////////////////////////////////////////////////////////////////
    private var clearDataJob: Job? = null
    private var closeDraftJob: Job? = null

    ///////////////////////////////////////////////////////////////////////////////////////////
    fun shouldClearData(): Boolean = clearDataJob == null && !isDraftsMode

    /**
     * Mirrors shouldClearData for drafts mode: true only while no close job exists.
     */
    fun shouldCloseDraft(): Boolean = closeDraftJob == null && isDraftsMode

    fun containsChanges(): Boolean = containEffects()

    fun containsDraftChanges(): Boolean {
        // check parentEffects
        val parentEffects = sessionProvider.currentSession.parentEffects
        val currentMusicEffects =
            SessionJsonSerializerHelper.prepareMusicEffectsForSerialization(
                effectsRepository.musicEffects
            )
        val currentObjectEffects =
            SessionJsonSerializerHelper.prepareObjectEffectsForSerialization(
                objectsEffectsData.value ?: emptySet(), sessionHelper
            ).sortedBy { it.uuid.toString() }
        val currentTimedEffects =
            SessionJsonSerializerHelper.prepareTimedEffectsForSerialization(
                effectsRepository.effects
            )
        // this is new draft, everything has changed
        if (parentEffects == null) {
            return true
        }
        //check color effect
        if (parentEffects.color?.title?.lowercase() != arEffectHandler.lastLutEffect.name.lowercase()) {
            return true
        }
        // check video volume
        if (parentEffects.videoVolume != effectsRepository.videoVolume) {
            return true
        }
        // check music effects
        if (!compareAllListsProperties(
                parentEffects.musicEffects,
                currentMusicEffects,
                SerializableMusicEffectParams::class
            )
        ) return true
        // check object effects (text, sticker, interaction)
        if (!compareAllListsProperties(
                parentEffects.objectEffects.sortedBy { it.uuid.toString() },
                currentObjectEffects,
                SerializableObjectEffectParams::class
            )
        ) return true
        // check visual effects
        if (!compareAllListsProperties(
                parentEffects.visualEffects.sorted(),
                currentTimedEffects.sorted(),
                SerializableTimedEffectParams::class
            )
        ) return true
        return false
    }

    // Lists are equal when they have the same size and every pair of items has equal
    // member properties; Uri values are compared by their last path segment only
    private fun <T : Any> compareAllListsProperties(
        first: List<T>,
        second: List<T>,
        kClass: KClass<T>
    ): Boolean {
        // The size check must come first, because zip stops at the shorter list and an extra
        // trailing item would otherwise go unnoticed.
        if (first.size != second.size) {
            return false
        }
        val properties = kClass.memberProperties
        return first.zip(second).all { (firstItem, secondItem) ->
            properties.all { property ->
                val firstValue = property.get(firstItem)
                val secondValue = property.get(secondItem)
                if (firstValue is Uri && secondValue is Uri) {
                    firstValue.lastPathSegment == secondValue.lastPathSegment
                } else {
                    firstValue == secondValue
                }
            }
        }
    }

    fun clearCurrentSession() {
        clearDataJob = viewModelScope.launch(CoroutineDispatcherProvider.IO) {
            sessionProvider.clearCurrentSessionForced(true)
        }
    }

    fun selectEffect(effect: ObjectEffect?) {
        val currentBlurEffects = getCurrentBlurEffects()
        // Blur effects are mutated in place: only the one whose uuid matches becomes selected, and
        // a null effect deselects all of them.
        val deselectedEffects = currentBlurEffects.map {
            it.isSelected = it.uuid == effect?.uuid
            it
        }

        // The blur effects are removed and added back into a new set so the LiveData receives a
        // fresh value and observers are notified.
        objectsEffectsData.value =
            getCurrentObjectEffects().subtract(currentBlurEffects) + deselectedEffects
    }

    // Next
    fun onNext(
        videoRanges: VideoRangeList,
        saveDrafts: Boolean,
        onActionNext: (shouldShowExport: Boolean, draft: Draft?) -> Unit
    ) {
        // Without enough space nothing is serialized and no next action is emitted; only the
        // NotEnoughSpaceEvent is sent.
        if (hasEnoughSpaceForExport(videoRanges)) {
            val noDraftAction: (Boolean) -> Unit = { shouldShowExport: Boolean ->
                serializeAllEffects {
                    onNextSaveByPreference(
                        videoRanges,
                        onActionNext,
                        null,
                        shouldShowExport
                    )
                }
            }
            val updateDraft: (Boolean) -> Unit = { shouldShowExport: Boolean ->
                serializeAllEffects {
                    onNextSaveByPreference(
                        videoRanges,
                        onActionNext,
                        getCurrentDraft(),
                        shouldShowExport
                    )
                }
            }
            // When saveDrafts is false, draftConfig is ignored and the flow always goes straight
            // to the next action without a draft.
            if (saveDrafts) {
                when (draftConfig) {
                    DraftConfig.ENABLED_ASK_IF_SAVE_NOT_EXPORT,
                    DraftConfig.ENABLED_ASK_TO_SAVE -> {
                        // The first callback saves or updates the draft; with
                        // ENABLED_ASK_IF_SAVE_NOT_EXPORT it passes false so export is not shown
                        // after saving. The second callback skips the draft and always shows
                        // export.
                        _nextActionData.value = Event(
                            EditorNextAction.ShowDialog(
                                if (shouldUpdateCurrentDraft()) DraftAlertType.UPDATE
                                else DraftAlertType.SAVE,
                                { updateDraft(draftConfig != DraftConfig.ENABLED_ASK_IF_SAVE_NOT_EXPORT) },
                                { noDraftAction(true) }
                            )
                        )
                    }
                    DraftConfig.ENABLED_SAVE_BY_DEFAULT -> {
                        _nextActionData.value = Event(
                            EditorNextAction.DoActionNext {
                                updateDraft(true)
                            }
                        )
                    }
                    DraftConfig.DISABLED -> {
                        _nextActionData.value = Event(
                            EditorNextAction.DoActionNext {
                                noDraftAction(true)
                            }
                        )
                    }
                }
            } else {
                _nextActionData.value = Event(
                    EditorNextAction.DoActionNext {
                        noDraftAction(true)
                    }
                )
            }
        } else {
            actionEventData.value = Event(NotEnoughSpaceEvent)
        }
    }

    // debug
    val formattedConfig: String
        get() = "EditorConfig {" +
                "\n        minTotalVideoDurationMs: ${editorConfig.minTotalVideoDurationMs}" +
                "\n        maxTotalVideoDurationMs: ${editorConfig.maxTotalVideoDurationMs}" +
                "\n        trimmerMaxVideoSources: ${editorConfig.maxMediaSources}" +
                "\n        trimmerMinSourceVideoDurationMs: ${editorConfig.trimmerMinSourceVideoDurationMs}" +
                "\n        slideShowSourceVideoDurationMs: ${editorConfig.slideShowSourceVideoDurationMs}" +
                "\n        editorSupportsTimeEffects: ${editorConfig.editorSupportsTimeEffects}" +
                "\n        editorSupportsVisualEffects: ${editorConfig.editorSupportsVisualEffects}" +
                "\n        editorSupportsMusicMixer: ${editorConfig.editorSupportsMusicMixer}" +
                "\n        editorFenriroColorEffectsAssetsPath: ${editorConfig.editorFenriroColorEffectsAssetsPath}" +
                "\n        textOnVideoMaxSymbols: ${editorConfig.textOnVideoMaxSymbols}" +
                "\n        hasQuestionOnVideo: ${editorConfig.supportsInteractionQuestion}" +
                "\n        hasQuizOnVideo: ${editorConfig.supportsInteractionQuiz}" +
                "\n        hasInterestOnVideo: ${editorConfig.supportsInteractionInterest}" +
                "\n        hasPollOnVideo: ${editorConfig.supportsInteractionPoll}" +
                "\n}"

    // Hi-res stickers
    private fun loadHiResGif(effectUuid: ParcelUuid, sourceUri: Uri, url: String) {
        // Loading runs on IO, and the result is applied on Main because LiveData.value may only be
        // set from the main thread. On failure nothing changes.
        viewModelScope.launch(CoroutineDispatcherProvider.IO) {
            val success = sessionHelper.loadHiResSticker(sourceUri, url)
            if (success) {
                withContext(Dispatchers.Main) {
                    handleLoadHiResStickerResult(effectUuid)
                }
            }
        }
    }

    @VisibleForTesting
    internal fun handleLoadHiResStickerResult(
        effectUuid: ParcelUuid,
    ) {
        val objectEffects = objectsEffectsData.value.orEmpty().toMutableSet()
        // If no effect has this uuid, or it is not a sticker, the state is left untouched.
        val effect = findObjectEffectByUuid(effectUuid) as? ObjectEffect.StickerEffect
            ?: return
        // The copy with isHiRes set replaces the existing entry, so the set keeps one instance per
        // effect.
        objectEffects.replace(effect.copy(isHiRes = true))
        objectsEffectsData.value = objectEffects
    }

    private fun notifyAppliedEffectsChanged() {
        // Without an action effects helper, nothing counts as applied.
        effectsAppliedData.value = actionEffectsHelper?.containsAppliedEffects() ?: false
    }

    private fun notifyAppliedEffectStatesChanged() {
        // Updates are suppressed while effects are being restored, so observers don't see partial
        // intermediate states.
        if (isEffectRestorationInProgress.get()) {
            return
        }
        val postValue = appliedEffectsStateData
        val isColorEffectApplied = effectsRepository.containsColorEffect()
        val isMaskEffectApplied =  effectsRepository.containsMaskEffect()
        val isVisualEffectApplied = effectsRepository.containsVisualEffect()
        val isTimeEffectApplied = effectsRepository.containsTimeEffect()
        // Audio counts as applied when any music effect exists or the video volume differs from
        // its default.
        val isAudioVolumeEffectApplied =
            getAppliedMusicEffects().isNotEmpty() || effectsRepository.videoVolumeHasChanged()
        val isCaptionEffectApplied = effectsRepository.containsTextEffect()
        val isStickerEffectApplied = effectsRepository.containsStickerEffect()
        val isInteractionEffectApplied = containsInteractionEffect()
        val isBlurEffectApplied = effectsRepository.containsBlurEffect()
        val isCaptionsEffectApplied = effectsRepository.containsCaptionsEffect()

        // postValue is used, so this can run off the main thread; the value reaches observers
        // later on the main thread.
        postValue.postValue(
            AppliedEffectsState(
                isColorEffectApplied,
                isTimeEffectApplied,
                isVisualEffectApplied,
                isMaskEffectApplied,
                isAudioVolumeEffectApplied,
                isCaptionEffectApplied,
                isStickerEffectApplied,
                isInteractionEffectApplied,
                isBlurEffectApplied,
                isCaptionsEffectApplied,
            )
        )
    }

    @VisibleForTesting
    internal fun containsInteractionEffect(): Boolean {
        // No object effects yet means no interaction effect.
        val objectEffects = objectsEffectsData.value ?: return false
        return objectEffects.any { it is ObjectEffect.InteractionEffect }
    }

    private fun checkForAppliedEffectsOfType(effectType: Int) {
        effectsAppliedData.value = actionEffectsHelper?.containsAppliedEffectsOfType(effectType) ?: false
    }

    private fun resetLastColorEffect() {
        arEffectHandler.resetLastLutEffect()
    }

    /**
     * Any type id other than these three yields a new empty stack rather than an error.
     */
    private fun getCurrentEffectsByType(effectTypeId: Int): Stack<TypedTimedEffect<*>> {
        return when (effectTypeId) {
            1001 -> effectsRepository.maskEffects()
            2001 -> effectsRepository.visualEffects()
            2002 -> effectsRepository.timeEffects()
            else -> Stack()
        }
    }
}
