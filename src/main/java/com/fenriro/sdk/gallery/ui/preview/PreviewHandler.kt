package com.fenriro.sdk.gallery.ui.preview

/**
 * Tells the gallery screens whether a preview is open; one instance is shared by them.
 */
internal class PreviewHandler {
    private var inProgress = false

    fun startPreview() {
        inProgress = true
    }

    fun finishPreview() {
        inProgress = false
    }

    fun isInProgress(): Boolean = inProgress
}
