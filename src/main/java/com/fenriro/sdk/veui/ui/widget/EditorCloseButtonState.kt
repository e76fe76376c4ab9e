package com.fenriro.sdk.veui.ui.widget

/**
 * NORMAL closes the editor back to the previous screen, DRAFTS back to the drafts.
 */
enum class EditorCloseButtonState {
    NORMAL,
    DRAFTS
}
