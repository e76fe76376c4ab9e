/*
 * Callbacks through which the text editor reports that an existing text effect was changed or
 * removed, that a new one was added as a rendered bitmap with its appearance and starting scale,
 * and that editing is done.
 */
package com.fenriro.sdk.veui.ui

import android.graphics.Bitmap
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams

/**
 * Receives the results of the text editor.
 */
interface OnTextEffectChangeHandler {
    fun onTextEditorEffectChanged(effect: ObjectEffect.TextEffect)
    fun onTextEditorEffectAdded(
        bitmap: Bitmap,
        appearanceParams: TextOnVideoAppearanceParams,
        defaultScale: Float,
    )
    fun onTextEditorEffectRemoved(effect: ObjectEffect.TextEffect)
    fun onTextEditorDone()
}
