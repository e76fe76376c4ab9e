package com.fenriro.sdk.veui.ui

import com.fenriro.sdk.veui.domain.StickerEffectCreationParams

/**
 * Receives a sticker picked in the stickers dialog.
 */
interface OnStickerEffectChangeHandler {
    fun onStickerEffectAdded(params: StickerEffectCreationParams)
}
