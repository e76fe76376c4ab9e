/*
 * Builds the ordered action list for the object effect timeline editor from the requested effect
 * class, editor and object editor config, the license and the sticker key. Actions are appended in
 * a fixed order: add text, new captions, add sticker, edit, and delete last.
 */
package com.fenriro.android.sdk.ve.timeline.`object`.data

import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.stickers.StickerKeyProvider
import com.fenriro.sdk.veui.domain.effects.ObjectEffect

internal class DefaultObjectEditorActionProvider(
    private val editorConfig: EditorConfig,
    private val objectEditorConfig: ObjectEditorConfig,
    private val stickerKeyProvider: StickerKeyProvider,
) : ObjectEditorActionProvider {

    override fun provide(
        effectType: Class<out ObjectEffect>,
        params: ActionProviderParams
    ): List<ObjectEffectTimelineEditorAction> {
        return mutableListOf<ObjectEffectTimelineEditorAction>().apply {
            // True for text effects, or for any effect type when object effects are shown
            // together; it gates both AddText and Edit.
            val addText = effectType == ObjectEffect.TextEffect::class.java ||
                    objectEditorConfig.showObjectEffectsTogether
            // Edit below ignores this flag, so with text unsupported a text effect still gets Edit
            // and Delete.
            if (addText && editorConfig.supportsTextOnVideo) {
                add(ObjectEffectTimelineEditorAction.AddText())
            }

            // Captions need all three conditions, e.g. a TextEffect with captions on and a
            // licensed supporting editor gives AddText, NewCaptions, Edit, Delete.
            if (effectType == ObjectEffect.TextEffect::class.java &&
                params.enableCaptions &&
                FenriroLicenseManager.license.supportsClosedCaptions
            ) {
                add(ObjectEffectTimelineEditorAction.NewCaptions())
            }

            if (effectType == ObjectEffect.StickerEffect::class.java ||
                objectEditorConfig.showObjectEffectsTogether
            ) {
                // No sticker action without a non-empty key, e.g. a StickerEffect with an empty
                // key yields only Delete.
                if (stickerKeyProvider.stickerKey.isNotEmpty()) {
                    add(ObjectEffectTimelineEditorAction.AddSticker())
                }
            }

            if (addText) add(ObjectEffectTimelineEditorAction.Edit())
            // Added unconditionally, so the returned list is never empty.
            add(ObjectEffectTimelineEditorAction.Delete())
        }
    }
}
