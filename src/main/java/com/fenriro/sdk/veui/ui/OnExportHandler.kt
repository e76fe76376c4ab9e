package com.fenriro.sdk.veui.ui

/**
 * Implemented by the screen that is shown while the export runs.
 */
interface OnExportHandler {
    fun onExportStarted()
    fun onExportStopped(deniedStoragePermissions: Boolean)
    fun onExportFinished()
}
