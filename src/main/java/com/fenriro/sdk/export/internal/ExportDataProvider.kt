/*
 * Declares the export backend's contract: an export that reports progress and resolves to its
 * results, a preview that resolves to a Result, and a stop request.
 */
package com.fenriro.sdk.export.internal

import com.fenriro.sdk.export.data.ExportProgressListener
import com.fenriro.sdk.export.data.ExportResultData
import com.fenriro.sdk.export.data.ExportTaskParams
import com.fenriro.sdk.export.data.ExportedPreview
import kotlinx.coroutines.Deferred

interface ExportDataProvider {

    fun requestExportAsync(
        params: ExportTaskParams,
        progressListener: ExportProgressListener
    ): Deferred<List<ExportResultData>>

    fun requestPreviewAsync(params: ExportTaskParams): Deferred<Result<ExportedPreview>>

    fun requestStopExport()
}
