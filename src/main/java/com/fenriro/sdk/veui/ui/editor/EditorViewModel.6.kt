package com.fenriro.sdk.veui.ui.editor

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.ParcelUuid
import androidx.lifecycle.MutableLiveData
import com.fenriro.sdk.core.effects.RectParams
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.ve.ext.setCoordinates
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageConsumer
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.InteractionParams
import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.getCenterEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.effects.isCaptionEffect
import com.fenriro.sdk.veui.ext.findEffectByUuid
import com.fenriro.sdk.veui.ext.replace
import com.fenriro.sdk.veui.ui.EditorBaseViewModel
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job

class EditorViewModel(
    private val sessionHelper: EditorSessionHelper,
    val effectsRepository: EffectsRepository
) : EditorBaseViewModel(), VideoThumbsMessageConsumer {

    private var clearDataJob: Job? = null
    private var closeDraftJob: Job? = null
    private val isEffectRestorationInProgress = AtomicBoolean(false)
    val appliedEffectsStateData = MutableLiveData<AppliedEffectsState>()
    private val editorTotalDurationData = MutableLiveData<Int>()
    private val objectsEffectsData = MutableLiveData<Set<ObjectEffect>>()
    /**
     * The single Matrix here is passed to every setCoordinates call.
     */
    private val transformationMatrix = Matrix()
    
    fun putFullRangedInteractionEffect(x: Float, y: Float, bitmap: Bitmap, params: InteractionParams) {
        val previewCameraSize = preferredVideoSize
        val coordinateParams = getCenterEffectCoordinatesParams(x, y, bitmap.width, bitmap.height, previewCameraSize)
        val renderParams = RectParams()

        val interactionEffect = ObjectEffect.InteractionEffect(
            uuid = ParcelUuid(UUID.randomUUID()),
            startTime = 0,
            endTime = editorTotalDurationData.value?.toLong() ?: 0,
            drawIndex = 0,
            coordinatesParams = coordinateParams,
            interactionParams = params,
            bitmap = bitmap
        )

        renderParams.setCoordinates(
            x = x,
            y = y,
            width = coordinateParams.width,
            height = coordinateParams.height,
            scale = coordinateParams.scale,
            rotation = coordinateParams.rotation,
            matrix = transformationMatrix
        )
        // The first effect creates the set. An effect equal to one already present adds nothing.
        objectsEffectsData.value = objectsEffectsData.value?.plus(interactionEffect) ?: setOf(interactionEffect)

        // Interaction effects are never added to effectsRepository here, so their flag comes from
        // containsInteractionEffect() and not from the repository. No state is posted while a
        // restoration is in progress.
        if (!isEffectRestorationInProgress.get()) {
            // postValue delivers later on the main thread, unlike the direct value assignments
            // elsewhere.
            appliedEffectsStateData.postValue(
                AppliedEffectsState(
                    colorEffectWasFound = effectsRepository.containsColorEffect(),
                    visualEffectWasFound = effectsRepository.containsVisualEffect(),
                    timeEffectWasFound = effectsRepository.containsTimeEffect(),
                    musicEffectWasFound = appliedMusicEffects.isNotEmpty() || effectsRepository.videoVolumeHasChanged(),
                    textEffectWasFound = effectsRepository.containsTextEffect(),
                    stickerEffectWasFound = effectsRepository.containsStickerEffect(),
                    interactionEffectWasFound = containsInteractionEffect(),
                    maskEffectWasFound = effectsRepository.containsMaskEffect(),
                    blurEffectWasFound = effectsRepository.containsBlurEffect(),
                    captionEffectWasFound = effectsRepository.containsCaptionsEffect(),
                )
            )
        }
    }

    fun changeTextEffect(effect: ObjectEffect.TextEffect) {
        val effectsMutable = objectsEffectsData.value?.toMutableSet() ?: mutableSetOf()

        // remove from veEffectsRepository
        effectsRepository.removeEffect(effect.uuid.uuid)
        // remove from internal list (objectsEffectsData)
        effectsMutable.remove(effect)
        // delete the stored file of the old effect
        deleteEffectFile(effect)

        val renderParams = RectParams()
        // create a new uuid for recreated effect
        val newEffectUUID = UUID.randomUUID()
        val newEffectDrawable = VideoEffectsHelper.createTextEffect(
            newEffectUUID, effect.bitmap, renderParams
        )

        val newStartTime = System.currentTimeMillis()
        // The new uuid keeps the recreated effect apart from the removed repository entry and its
        // deleted file.
        val recreatedEffect = effect.copy(uuid = ParcelUuid(newEffectUUID), creationTime = newStartTime)

        // save text bitmap of the recreated effect
        sessionHelper.saveTextBitmap(recreatedEffect.uuid, recreatedEffect.bitmap, true)

        // need to restore saved coordinates to the new drawable
        val coordinateParams = recreatedEffect.coordinatesParams
        renderParams.setCoordinates(
            x = coordinateParams.x,
            y = coordinateParams.y,
            width = coordinateParams.width,
            height = coordinateParams.height,
            scale = coordinateParams.scale,
            rotation = coordinateParams.rotation,
            matrix = transformationMatrix
        )

        // save copy into internal set
        effectsMutable.add(recreatedEffect)
        effectsRepository.addEffect(
            createVisualTypedEffect(newEffectDrawable, recreatedEffect.startOnTimelineMs.toInt(),
                recreatedEffect.effectDurationMs.toInt())
        )
        objectsEffectsData.value = effectsMutable
    }

    /**
     * Nothing happens for this effect if the repository has no VisualEffectDrawable under its
     * uuid. It then stays unchanged in effectsMutable.
     */
    private fun changeCoordinatesOfCaptionEffectAndSerialize(
        originCoordinatesParams: ObjectEffectCoordinatesParams,
        effect: ObjectEffect.TextEffect,
        effectsMutable: MutableSet<ObjectEffect>,
        coordinatesParams: ObjectEffectCoordinatesParams,
        serialize: Boolean
    ) {
        val veEffectToRemove = effectsRepository.objectEffects().findEffectByUuid(effect.uuid.uuid)
        val recipe = veEffectToRemove?.drawable as? VisualEffectDrawable
        recipe?.let { drawableEffect ->
            val startCoordinatesParams = ObjectEffectCoordinatesParams.recalculateEffectCoordinates(
                effect, originCoordinatesParams, coordinatesParams
            )
            (drawableEffect.renderParamsProvider as? RectParams)?.let { rectParams ->
                rectParams.setCoordinates(
                    x = startCoordinatesParams.x,
                    y = startCoordinatesParams.y,
                    width = startCoordinatesParams.width,
                    height = startCoordinatesParams.height,
                    scale = startCoordinatesParams.scale,
                    rotation = startCoordinatesParams.rotation,
                    matrix = transformationMatrix
                )
            }
            val changedEffectCoordinates = effect.copy(coordinatesParams = startCoordinatesParams, creationTime = System.currentTimeMillis())
            effectsMutable.replace(changedEffectCoordinates)
            // The entry is removed before it is added again, so the repository holds one entry per
            // uuid with the new timing.
            effectsRepository.removeEffect(effect.uuid.uuid)
            effectsRepository.addEffect(
                createVisualTypedEffect(drawableEffect, changedEffectCoordinates.startOnTimelineMs.toInt(),
                    changedEffectCoordinates.effectDurationMs.toInt())
            )
            if (serialize) {
                serializeEffect(changedEffectCoordinates)
            }
        }
    }

    private fun updateCaptionsEffectCoordinates(
        originCoordinatesParams: ObjectEffectCoordinatesParams,
        coordinatesParams: ObjectEffectCoordinatesParams,
        serialize: Boolean
    ) {
        val effectsMutable = objectsEffectsData.value?.toMutableSet() ?: mutableSetOf()
        // This iterates the published snapshot while editing the copy, so the collection being
        // looped is never modified. Every caption effect must be a TextEffect or the cast throws.
        objectsEffectsData.value?.filter { effect -> effect.isCaptionEffect }?.forEach { effect ->
            changeCoordinatesOfCaptionEffectAndSerialize(
                originCoordinatesParams = originCoordinatesParams,
                effect = effect as ObjectEffect.TextEffect,
                effectsMutable = effectsMutable,
                coordinatesParams = coordinatesParams,
                serialize = serialize
            )
        }
        // Published once after all captions are changed, whether or not they were serialized.
        objectsEffectsData.value = effectsMutable
    }

    fun endUpdateObjectEffectCoordinates(effect: ObjectEffect, coordinatesParams: ObjectEffectCoordinatesParams,
                                         serializeChanges: Boolean) {
        // A caption move shifts all caption effects. It uses the moved effect's stored coordinates
        // as the origin for the shift.
        if (effect.isCaptionEffect) {
            updateCaptionsEffectCoordinates(
                originCoordinatesParams = effect.coordinatesParams,
                coordinatesParams = coordinatesParams,
                serialize = serializeChanges
            )
        } else {
            updateObjectEffectCoordinates(
                effect = effect,
                coordinatesParams = coordinatesParams,
                serializeChanges = serializeChanges
            )
        }
    }

    fun updateObjectEffectCoordinates(effect: ObjectEffect, coordinatesParams: ObjectEffectCoordinatesParams,
                                      serializeChanges: Boolean) {
        val objectEffectToRemove = effectsRepository.objectEffects().findEffectByUuid(effect.uuid.uuid)
        // An effect without a VisualEffectDrawable entry in the repository is left untouched.
        val recipe = objectEffectToRemove?.drawable as? VisualEffectDrawable ?: return
        val rectParams = recipe.renderParamsProvider as? RectParams
        val effectsMutable = objectsEffectsData.value?.toMutableSet() ?: mutableSetOf()
        rectParams?.let {
            it.setCoordinates(
                x = coordinatesParams.x,
                y = coordinatesParams.y,
                width = coordinatesParams.width,
                height = coordinatesParams.height,
                scale = coordinatesParams.scale,
                rotation = coordinatesParams.rotation,
                matrix = transformationMatrix
            )
        }
        // The when has no else, so it must cover every ObjectEffect subtype; a new subtype will
        // not compile here until it gets a branch. Each branch calls its own copy so the subtype
        // is kept.
        val changedEffectCoordinates =             when (effect) {
            is ObjectEffect.TextEffect -> {
                effect.copy(
                    coordinatesParams = coordinatesParams,
                    creationTime = System.currentTimeMillis()
                )
            }
            is ObjectEffect.StickerEffect -> {
                effect.copy(
                    coordinatesParams = coordinatesParams,
                    creationTime = System.currentTimeMillis()
                )
            }
            is ObjectEffect.InteractionEffect -> {
                effect.copy(
                    coordinatesParams = coordinatesParams,
                    creationTime = System.currentTimeMillis()
                )
            }
            is ObjectEffect.BlurEffect -> {
                effect.copy(
                    coordinatesParams = coordinatesParams,
                    creationTime = System.currentTimeMillis()
                ).also { modifiedEffect ->
                    modifiedEffect.updateMaskBitmap()
                }
            }
        }

        effectsMutable.replace(changedEffectCoordinates)

        // Blur effects update their own repository entry. The others are re-registered with the
        // same drawable.
        if (changedEffectCoordinates is ObjectEffect.BlurEffect) {
            changedEffectCoordinates.updateInRepository()
        } else {
            effectsRepository.removeEffect(effect.uuid.uuid)
            effectsRepository.addEffect(
                createVisualTypedEffect(recipe,
                    changedEffectCoordinates.startOnTimelineMs.toInt(),
                    changedEffectCoordinates.effectDurationMs.toInt())
            )
        }

        // Without serializeChanges only the drawable and the repository change, and
        // objectsEffectsData keeps the old coordinates. The set is published only on a serialized
        // update.
        if (serializeChanges) {
            serializeEffect(changedEffectCoordinates)
            objectsEffectsData.value = effectsMutable
        }
    }

    fun removeObjectEffect(effect: ObjectEffect, deleteEffectFile: Boolean = false) {
        val effectsMutable = objectsEffectsData.value?.toMutableSet() ?: mutableSetOf()
        // The lookup is by uuid, so an effect whose other fields have changed still removes the
        // stored entry. If none matches, nothing is removed from the set or the repository.
        val previouslyAddedEffect = findObjectEffectByUuid(effect.uuid) ?: return
        effectsMutable.remove(previouslyAddedEffect)
        objectsEffectsData.value = effectsMutable

        // Interaction effects are kept only in objectsEffectsData, so they need just a state
        // refresh. The deleteEffectFile flag is ignored for them.
        if (effect is ObjectEffect.InteractionEffect) {
            if (!isEffectRestorationInProgress.get()) {
                appliedEffectsStateData.postValue(
                    AppliedEffectsState(
                        colorEffectWasFound = effectsRepository.containsColorEffect(),
                        visualEffectWasFound = effectsRepository.containsVisualEffect(),
                        timeEffectWasFound = effectsRepository.containsTimeEffect(),
                        musicEffectWasFound = appliedMusicEffects.isNotEmpty() || effectsRepository.videoVolumeHasChanged(),
                        textEffectWasFound = effectsRepository.containsTextEffect(),
                        stickerEffectWasFound = effectsRepository.containsStickerEffect(),
                        interactionEffectWasFound = containsInteractionEffect(),
                        maskEffectWasFound = effectsRepository.containsMaskEffect(),
                        blurEffectWasFound = effectsRepository.containsBlurEffect(),
                        captionEffectWasFound = effectsRepository.containsCaptionsEffect(),
                    )
                )
            }
        } else {
            effectsRepository.removeEffect(effect.uuid.uuid)
            if (deleteEffectFile) {
                this.deleteEffectFile(effect)
            }
        }
    }

    /**
     * Linear scan. Returns null when nothing matches or no effects have been set yet.
     */
    fun findObjectEffectByUuid(uuid: ParcelUuid): ObjectEffect? {
        var founded: ObjectEffect? = null
        objectsEffectsData.value?.let { effects ->
            for (effect in effects) {
                if (effect.uuid == uuid) {
                    founded = effect
                    break
                }
            }
        }
        return founded
    }

    fun onBack() {
        // drop the job references once the jobs complete
        clearDataJob?.invokeOnCompletion { clearDataJob = null }
        closeDraftJob?.invokeOnCompletion { closeDraftJob = null }
        stopVideoThumbsThread()
    }
}
