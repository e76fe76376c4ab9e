/*
 * Builds caption data from a text effect, has the view model turn it into a caption effect, and
 * then adds that effect to the model on the main thread.
 */
package com.fenriro.android.sdk.ve.timeline.`object`

import com.fenriro.sdk.veui.captions.CaptionsData
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class CaptionEffectUpdater(
    private val model: ObjectEffectEditorViewModel,
    private val textEffect: ObjectEffect.TextEffect,
) {

    suspend fun update() {
        // The third argument is an absolute end time (start plus duration), so an effect starting
        // at 500 ms that lasts 2000 ms ends at 2500 ms.
        val captionsData = CaptionsData(
            textEffect.uuid.uuid,
            textEffect.startOnTimelineMs,
            textEffect.effectDurationMs + textEffect.startOnTimelineMs,
            textEffect.appearanceParams.text
        )
        val captionEffect = model.createCaptionTextEffect(captionsData)

        // The effect is added on the Main dispatcher
        withContext(Dispatchers.Main) {
            model.addObjectEffect(captionEffect)
        }
    }
}
