package com.fenriro.sdk.veui.ui.editor

/**
 * Stops captionsProcess; no other captions state is cleared here.
 */
internal fun EditorViewModel.destroyCaptionsBody() {
    captionsProcess.stop()
}
