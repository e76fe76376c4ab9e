/*
 * Extends the generic timeline view model for object effects with a way to reposition caption
 * effects when coordinate scales change. updateCaptionsCoordinates takes the caption effects from
 * the current list data. It recomputes each one's coordinates from the origin scale parameters to
 * the new ones and hands them to updateCaptionsEffects. That method rebuilds the effect list from
 * the non-caption effects plus the recalculated captions and stores it through
 * setEffectListInternal.
 */
package com.fenriro.android.sdk.ve.timeline

import android.content.Context
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.VibrationManager
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.ve.render.IMaskRendererFactory
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.ThumbAspectProvider
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.effects.isCaptionEffect

abstract class ObjectTimelineBaseViewModel(
    context: Context,
    videoPlayerProvider: VideoPlayerProvider,
    maskRenderFactory: IMaskRendererFactory,
    effectsRepository: EffectsRepository,
    sessionHelper: EditorSessionHelper,
    mediaSizeResolver: MediaSizeResolver,
    vibrationManager: VibrationManager,
    timelineDurationFormatter: DurationFormatter,
    mediaResolutionProvider: MediaResolutionProvider,
    playerScaleType: PlayerScaleType,
    aspectRatioProvider: AspectRatioProvider,
    thumbAspectProvider: ThumbAspectProvider,
    thumbCollectorsCache: ThumbCollectorsCache
) : TimelineBaseViewModel<ObjectEffect>(
    context,
    videoPlayerProvider,
    maskRenderFactory,
    effectsRepository,
    sessionHelper,
    mediaSizeResolver,
    vibrationManager,
    timelineDurationFormatter,
    mediaResolutionProvider,
    playerScaleType,
    aspectRatioProvider,
    thumbAspectProvider,
    thumbCollectorsCache,
) {

    protected fun updateCaptionsCoordinates(
        originScaleCoordinatesParams: ObjectEffectCoordinatesParams,
        coordinatesParams: ObjectEffectCoordinatesParams
    ) {
        // If the list data holds no value nothing happens, but with no captions an empty list is
        // still passed on and the effect list is rewritten. Each caption effect must be a
        // TextEffect for the cast below to succeed.
        mutableEffectListData.value?.filter {
            it.isCaptionEffect()
        }?.let { captionEffects ->
            captionEffects.map { effect ->
                (effect as ObjectEffect.TextEffect).copy(
                    coordinatesParams = ObjectEffectCoordinatesParams.recalculateEffectCoordinates(
                        effect,
                        originScaleCoordinatesParams,
                        coordinatesParams
                    )
                )
            }.let(::updateCaptionsEffects)
        }
    }

    private fun updateCaptionsEffects(newEffects: List<ObjectEffect.TextEffect>) {
        // Captions are appended after all other effects, so their earlier positions in the list
        // are not kept; the non-caption effects come from currentEffects, not from the list data
        // read above.
        currentEffects
            .filter { !it.isCaptionEffect()}
            .let {
                setEffectListInternal(
                    it + newEffects
                )
            }
    }
}
