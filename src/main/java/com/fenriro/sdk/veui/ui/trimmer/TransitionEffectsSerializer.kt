package com.fenriro.sdk.veui.ui.trimmer

import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.data.SessionJsonSerializerHelper

/**
 * Serializes the transitions of the current timeline video data as timed effects
 * into the session params file. An empty list is written when there is no data.
 */
internal fun VideoTrimmerViewModel.serializeTransitionsAsEffectsBody() {
    // Read once so ranges and transitions come from the same snapshot even if the value changes
    // meanwhile.
    val videoSegmentsComposition = _timelineVideoData.value
    val timedEffectBody =
        videoSegmentsComposition?.let {
            createTransitionEffects(
                videoSegmentsComposition.ranges,
                videoSegmentsComposition.transitions
            )
        } ?: emptyList()
    val segmentTimedEffectBody =
        SessionJsonSerializerHelper.prepareTimedEffectForSerialization(timedEffectBody)
    // The body is written to the session params file as prepared by the helper.
    SessionJsonSerializer.serializeTimedEffects(
        editorSessionHelper.sessionParamsFile,
        segmentTimedEffectBody
    )
}
