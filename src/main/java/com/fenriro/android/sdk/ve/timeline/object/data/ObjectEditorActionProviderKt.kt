@file:JvmName("ObjectEditorActionProviderKt")

package com.fenriro.android.sdk.ve.timeline.`object`.data

import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.stickers.StickerKeyProvider

/**
 * Creates the default [ObjectEditorActionProvider].
 */
@Suppress("FunctionName")
internal fun ObjectEditorActionProvider(
    editorConfig: EditorConfig,
    objectEditorConfig: ObjectEditorConfig,
    stickerKeyProvider: StickerKeyProvider,
): ObjectEditorActionProvider =
    DefaultObjectEditorActionProvider(
        editorConfig,
        objectEditorConfig,
        stickerKeyProvider
    )
