/*
 * Turns each caption into a text effect in the caller's context, then on the main thread adds the
 * effects, rewinds captions to time zero, resets the playable segment and starts caption playback.
 */
package com.fenriro.android.sdk.ve.timeline.`object`

import android.util.Log
import com.fenriro.android.sdk.ve.timeline.captions.data.defaultPlayableCaptionSegment
import com.fenriro.sdk.veui.captions.CaptionsData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddCaptionsEffectsCoroutine(
    private val captions: List<CaptionsData>,
    private val viewModel: ObjectEffectEditorViewModel,
) {

    suspend fun execute() {
        val textEffects = captions.map { captionsData ->
            viewModel.createCaptionTextEffect(captionsData)
        }
        // Every effect is built before this point, so the main dispatcher only adds them and
        // drives playback.
        withContext(Dispatchers.Main) {
            textEffects.forEach(viewModel::addObjectEffect)
            Log.d("CaptionsProcessor", "Captions added")
            viewModel.seekToCaptionByTime(0)
            viewModel.notifyPlayableCaptionSegment(defaultPlayableCaptionSegment)
            viewModel.playCaptions(true)
        }
    }
}
