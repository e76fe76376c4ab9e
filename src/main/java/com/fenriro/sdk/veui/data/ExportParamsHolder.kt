package com.fenriro.sdk.veui.data

import com.fenriro.sdk.export.data.ExportTaskParams

/**
 * Keeps the export parameters that the editor sets when the user goes on to export, for the cover
 * screen and the export that follow.
 */
class ExportParamsHolder {
    var exportTaskParams: ExportTaskParams? = null
        private set

    val hasExportParams: Boolean
        get() = exportTaskParams != null

    fun setExportTaskParams(params: ExportTaskParams?) {
        exportTaskParams = params
    }
}
