package com.fenriro.sdk.veui.ui.widget

/**
 * What the editor's wait dialog tells the user it waits for.
 */
enum class EditorWaitDialogState {
    SAVING,
    LOADING
}
