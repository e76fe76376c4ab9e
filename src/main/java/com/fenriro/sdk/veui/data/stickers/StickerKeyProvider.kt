/*
 * Exposes the stickers API key read from EditorConfig when constructed.
 */
package com.fenriro.sdk.veui.data.stickers

import com.fenriro.sdk.veui.data.EditorConfig

class StickerKeyProvider(editorConfig: EditorConfig) {
    val stickerKey = editorConfig.stickersApiKey
}
