package com.fenriro.sdk.veui.domain

/**
 * Which cover screen follows the editor: none (straight to export) or the extended cover picker.
 */
enum class CoverProvider {
    NONE,
    EXTENDED
}
