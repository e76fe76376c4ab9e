package com.fenriro.sdk.cameraui.ui

/**
 * Describes the current state of the photo capturing process
 */
sealed class PhotoState {

    /**
     * Default state
     */
    object Idle : PhotoState()

    /**
     * Photo capturing countdown timer started
     */
    object Countdown : PhotoState()

    /**
     * Photo is being captured
     */
    object Capture : PhotoState()
}
