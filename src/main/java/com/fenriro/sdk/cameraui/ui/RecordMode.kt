package com.fenriro.sdk.cameraui.ui

/**
 * Describes the current record mode.
 *
 */
sealed class RecordMode {

    /**
     * Photos mode is used
     */
    object Photo : RecordMode()

    /**
     * Videos mode is used
     */
    object Video : RecordMode()
}
