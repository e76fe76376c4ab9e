package com.fenriro.sdk.veui.ui.interaction

/**
 * Told by an interaction view whether what is typed makes it ready to be put on the video.
 */
fun interface OnInteractionReadyListener {
    fun onInteractionReady(isReady: Boolean)
}
