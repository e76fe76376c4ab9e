package com.fenriro.sdk.export.data

import androidx.lifecycle.LiveData

/**
 * Runs the export of the editor's video and reports it through [resultData].
 */
interface ExportFlowManager {

    val provideExportInBackground: Boolean

    val resultData: LiveData<ExportResult>

    fun startExport(exportTaskParams: ExportTaskParams)

    fun stopExport(reason: ExportStopReason)

    fun setInactive()
}
