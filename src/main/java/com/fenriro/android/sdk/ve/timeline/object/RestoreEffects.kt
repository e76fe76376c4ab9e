package com.fenriro.android.sdk.ve.timeline.`object`

import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEditorFlowAction
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.veui.domain.effects.ObjectEffect

private class RestoreEffects(
    private val model: ObjectEffectEditorViewModel,
    private val effects: List<ObjectEffect>
) {
    fun run() {
        // The uuid is read twice; the !! below relies on it staying non-null between this check
        // and that call.
        when (model.initEffectData.uuid) {
            // No effect to edit: ask to create one unless an effect is already there
            null -> if (!model.containsEffect(effects)) {
                model._initialObjectEditorFlowAction.value = Event(ObjectEditorFlowAction.CreateEffect)
            }

            // Editor has opened to edit existing effect
            else -> model.selectInitialEffect(model.initEffectData.uuid!!)
        }

        // Snapshot of the incoming list, taken before the live list is set; saved captions come
        // from this snapshot.
        model.initialObjectEffects = effects.toList()
        model.savedCaptionsEffects = model.getCaptionsEffects(model.initialObjectEffects)

        model.setEffectListInternal(effects)

        // Check for sticker entries that needs to be replaced by its Hi-Res version
        effects.filterIsInstance<ObjectEffect.StickerEffect>().forEach { stickerEffect ->
            if (!stickerEffect.isHiRes) {
                // Stickers already marked Hi-Res are skipped, so they are never reloaded.
                model.loadHiResGif(
                    stickerEffect.uuid,
                    stickerEffect.uri,
                    stickerEffect.hiResUrl
                )
            }
        }

        effects.filterIsInstance<ObjectEffect.BlurEffect>().forEach { blurEffect ->
            model.addInRepository(blurEffect)
        }
    }
}
