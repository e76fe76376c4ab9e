/*
 * Checks the license, then runs the export in a coroutine on the default dispatcher and reports
 * every stage through one LiveData. The first Progress has an empty preview, later ones carry the
 * preview image and the percentage, and the run ends in Success, Error or Stopped. Starting again
 * cancels the running job. On success each video is published, the session is cleaned if asked,
 * and a preview copy, a JSON meta file and a bundle are produced.
 */
package com.fenriro.sdk.export.data

import android.net.Uri
import android.util.Log
import androidx.core.net.toFile
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenriro.sdk.core.analytics.AppAnalytics
import com.fenriro.sdk.export.internal.ExportDataProvider
import com.fenriro.sdk.export.utils.FileUtils
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import com.fenriro.sdk.ve.analytics.EditorAnalyticsEvent
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Exports while the editor stays open: posts progress with the preview, then `Success` with the
 * videos, preview and meta file written to [exportDir], or `Error`.
 */
class ForegroundExportFlowManager(
    private val exportDataProvider: ExportDataProvider,
    private val exportSessionHelper: ExportSessionHelper,
    private val exportDir: Uri,
    private val clearExportDir: Boolean,
    private val publishManager: PublishManager,
    private val exportErrorParser: ExportErrorParser,
    private val exportBundleProvider: ExportBundleProvider,
    private val analyticsEventsConverter: AppAnalytics.AppAnalyticsEventConverter,
    val shouldClearSessionOnFinish: Boolean = false
) : ExportFlowManager {

    /**
     * False: this manager runs the export itself and reports it only through resultData.
     */
    override val provideExportInBackground = false

    /**
     * Starts as Inactive, so an observer always gets a value.
     */
    private val _resultData = MutableLiveData<ExportResult>(ExportResult.Inactive)
    override val resultData: LiveData<ExportResult>
        get() = _resultData

    /**
     * The scope itself is never cancelled here; only exportJob is.
     */
    private val scope = CoroutineScope(CoroutineDispatcherProvider.default)
    private var exportJob: Job? = null

    override fun setInactive() {
        _resultData.value = ExportResult.Inactive
    }

    override fun startExport(exportTaskParams: ExportTaskParams) {
        // The callback uses setValue, which LiveData allows only on the main thread.
        FenriroLicenseManager.getLicenseState { isValid ->
            if (!isValid) {
                Log.w(TAG, "Your license has been revoked or expired")
                _resultData.value = ExportResult.Error(ExportError.INVALID_LICENSE)
                return@getLicenseState
            }
            _resultData.value = ExportResult.Progress(Uri.EMPTY)
            // Cancels an earlier run, which then stops at its next suspension point instead of
            // racing this one.
            exportJob?.cancel()
            exportJob = scope.launch {
                // doOnStart is cleared after it runs, so a retry with the same params does not run
                // it again.
                exportTaskParams.doOnStart?.invoke()
                exportTaskParams.doOnStart = null
                _resultData.postValue(export(exportTaskParams))
            }
        }
    }

    /**
     * A failure of the preview or of the export is returned as Error, not thrown.
     */
    private suspend fun export(params: ExportTaskParams): ExportResult {
        val dir = exportDir.toFile()
        // With clearExportDir, files from an earlier export are deleted before the new one writes.
        if (clearExportDir) {
            dir.deleteRecursively()
        }
        dir.mkdirs()

        // The preview is made before the export, so a failed preview ends the run with Error and
        // nothing is exported.
        val preview = exportDataProvider.requestPreviewAsync(params).await()
            .getOrElse { return ExportResult.Error(exportErrorParser.parse(it)) }
        _resultData.postValue(ExportResult.Progress(preview.imageUri))

        // Every progress update repeats the preview Uri so the UI keeps showing it.
        val listener = object : ExportProgressListener {
            override fun onProgress(progress: Int) {
                _resultData.postValue(ExportResult.Progress(preview.imageUri, null, progress))
            }
        }
        val results = exportDataProvider.requestExportAsync(params, listener).await()
        val info = results.map { it.info }
        // An empty list also counts as failure. For two files where the second failed, failure is
        // that file's exception and success is false.
        val failure = results.firstNotNullOfOrNull { it.result.exceptionOrNull() }
        val success = results.isNotEmpty() && failure == null
        val event = EditorAnalyticsEvent.ExportFinished(info, success)
        AppAnalytics.report(event)
        if (!success) {
            Log.e(TAG, "Could not export video", failure)
            // Nothing exported stands in for the missing exception when the list is empty.
            return ExportResult.Error(
                exportErrorParser.parse(failure ?: IllegalStateException("Nothing exported"))
            )
        }

        // getOrThrow cannot throw here, because no entry had an exception.
        val videos = results.map { it.result.getOrThrow() }
        // Videos are published in order before the session is cleaned.
        videos.forEach { publishManager.publish(it) }
        if (shouldClearSessionOnFinish) {
            exportSessionHelper.cleanSessionData()
        }
        return ExportResult.Success(
            videoList = videos,
            previewUri = FileUtils.saveFile(preview.imageUri, File(dir, "exported_preview.png")),
            bundleUri = FileUtils.writeStringToFile(
                File(dir, "exported_meta.txt"),
                JSONObject(analyticsEventsConverter.convert(event) ?: emptyMap<String, Any?>()).toString()
            ),
            exportBundle = exportBundleProvider.createBundleAsync(params.additionalExportData, info).await()
        )
    }

    /**
     * Stops both the coroutine and the underlying export. Stopped is posted with postValue, so
     * this may be called off the main thread, and the state arrives later.
     */
    override fun stopExport(reason: ExportStopReason) {
        exportJob?.cancel()
        exportDataProvider.requestStopExport()
        _resultData.postValue(ExportResult.Stopped(reason))
    }

    companion object {
        private const val TAG = "ExportFlowManager"
    }
}
