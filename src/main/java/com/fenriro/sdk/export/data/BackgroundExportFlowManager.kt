/*
 * Runs an export in the background after a license check and reports each stage through one
 * LiveData of ExportResult values. startExport launches a coroutine that renders the preview
 * first, then the videos with progress updates, then builds the export bundle from the per-video
 * info. transformExport folds these into a success or failure state. On success,
 * prepareExportResult copies the preview and writes a metadata file into exportDir, and the videos
 * are published. Every finished run shows a notification, reports an analytics event and posts its
 * final result; stopExport cancels the running job through the shared parentJob field.
 */
package com.fenriro.sdk.export.data

import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.net.toFile
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.analytics.AppAnalytics
import com.fenriro.sdk.export.internal.ExportDataProvider
import com.fenriro.sdk.export.utils.FileUtils
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import com.fenriro.sdk.ve.analytics.EditorAnalyticsEvent
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Responsible for background app processes -
 * publishing, saving result,
 * generating notifications and other
 */
class BackgroundExportFlowManager(
    private val exportDataProvider: ExportDataProvider,
    private val exportSessionHelper: ExportSessionHelper = EmptyExportSessionHelper(),
    private val exportNotificationManager: ExportNotificationManager,
    private val exportDir: Uri,
    private val shouldClearSessionOnFinish: Boolean = false,
    private val publishManager: PublishManager,
    private val errorParser: ExportErrorParser,
    private val exportBundleProvider: ExportBundleProvider,
    private val eventConverter: AppAnalytics.AppAnalyticsEventConverter,
) : ExportFlowManager {

    /**
     * Always true for this implementation, since all work runs on a coroutine scope rather than
     * the caller's thread.
     */
    override val provideExportInBackground = true

    /**
     * Starts as Inactive so observers get a defined state before any export; setInactive returns
     * it there.
     */
    private val _resultData = MutableLiveData<ExportResult>(ExportResult.Inactive)
    override val resultData: LiveData<ExportResult>
        get() = _resultData

    /**
     * The scope itself is never cancelled here; only the job stored in parentJob is, so the scope
     * can be reused for later exports.
     */
    private var scope = CoroutineScope(CoroutineDispatcherProvider.default)
    private var parentJob: Job? = null

    override fun setInactive() {
        _resultData.value = ExportResult.Inactive
    }

    /**
     * The export only starts inside the license callback, and only when the license is valid;
     * otherwise no notification is shown and no job is launched.
     */
    override fun startExport(exportTaskParams: ExportTaskParams) {
        FenriroLicenseManager.getLicenseState { isValid ->
            if (isValid) {

                exportNotificationManager
                    .showExportStartedNotification()
                // Cancels any earlier run before launching, so at most one export job is tracked
                // and updating the result at a time.
                parentJob?.cancel()
                parentJob = scope.launch {
                    withContext(CoroutineDispatcherProvider.main) {
                        // Progress with an empty Uri marks the started state before a preview
                        // exists; setting value directly requires the main thread, hence the
                        // context switch.
                        _resultData.value = ExportResult.Progress(Uri.EMPTY)
                    }

                    exportTaskParams.doOnStart?.invoke()
                    // Cleared after the call so a later startExport with the same params object
                    // does not run the start hook again.
                    exportTaskParams.doOnStart = null

                    val previewAsyncDeferred =
                        exportDataProvider.requestPreviewAsync(exportTaskParams)
                    val previewResult = previewAsyncDeferred.await()

                    when {
                        previewResult.isFailure -> {
                            withContext(CoroutineDispatcherProvider.main) {
                                _resultData.value = ExportResult.Error(ExportError.EXPORT_RESULT_ERROR)
                            }
                            // This cancels the job it runs in; nothing else follows in this
                            // branch, so the Error above is the last state posted.
                            parentJob?.cancel()
                        }
                        else -> {
                            val previewImageResult = previewResult.getOrThrow()
                            // postValue is used here because this code runs on the default
                            // dispatcher, not the main thread.
                            _resultData.postValue(ExportResult.Progress(previewImageResult.imageUri))

                            // Reports export progress together with the already exported preview
                            val exportProgressListener = object : ExportProgressListener {
                                override fun onProgress(progress: Int) {
                                    _resultData.postValue(
                                        ExportResult.Progress(previewImageResult.imageUri, null, progress)
                                    )
                                }
                            }
                            val exportAsyncDeferred = exportDataProvider.requestExportAsync(
                                exportTaskParams,
                                exportProgressListener
                            )
                            val exportResults = exportAsyncDeferred.await()
                            // exportInfoList and exportResult are mapped from the same list, so
                            // their indices line up per video.
                            val exportInfoList = exportResults.map { it.info }
                            // Bundle creation is requested here but only awaited after the results
                            // are split, so it can run while that mapping happens.
                            val bundleAsyncDeferred =
                                exportBundleProvider.createBundleAsync(
                                    exportTaskParams.additionalExportData,
                                    exportInfoList,
                                )
                            val exportResult = exportResults.map { it.result }
                            val exportBundle = bundleAsyncDeferred.await()
                            val transformedExportResult =
                                transformExport(exportResult, exportBundle, previewImageResult)

                            when (transformedExportResult) {
                                is ExportFlowState.Success -> {
                                    // This event is built with the success flag set to true and is
                                    // only serialized into the metadata file; the analytics report
                                    // below uses the real outcome.
                                    val analyticsEvent =
                                        EditorAnalyticsEvent.ExportFinished(exportInfoList, true)
                                    val event =
                                        prepareExportResult(transformedExportResult, analyticsEvent)
                                    when (event) {
                                        is ExportResult.Success -> {
                                            // Videos are published only when the files were saved;
                                            // an Error from prepareExportResult skips publishing
                                            // and session cleanup.
                                            event.videoList.forEach { video ->
                                                publishManager.publish(video)
                                            }

                                            exportNotificationManager
                                                .showSuccessfulExportNotification(event)

                                            if (shouldClearSessionOnFinish) {
                                                exportSessionHelper.cleanSessionData()
                                            }
                                        }
                                        is ExportResult.Error -> {
                                            exportNotificationManager
                                                .showFailedExportExportNotification()
                                        }
                                        else -> {
                                            Log.w(TAG, "Unhandled state - $event")
                                        }
                                    }
                                    // Reports success only when prepareExportResult returned
                                    // Success, so a failed file write is reported as a failed
                                    // export.
                                    AppAnalytics.report(
                                        EditorAnalyticsEvent.ExportFinished(
                                            exportInfoList,
                                            event is ExportResult.Success
                                        )
                                    )
                                    // The final state is posted last, after publishing,
                                    // notifications and analytics have run.
                                    withContext(CoroutineDispatcherProvider.main) {
                                        _resultData.value = event
                                    }
                                }
                                is ExportFlowState.Failure -> {
                                    Log.e(
                                        TAG, "Could not complete export video or preview!",
                                        transformedExportResult.exportedTaskException
                                    )

                                    exportNotificationManager.showFailedExportExportNotification()
                                    AppAnalytics.report(
                                        EditorAnalyticsEvent.ExportFinished(exportInfoList, false)
                                    )
                                    withContext(CoroutineDispatcherProvider.main) {
                                        _resultData.value = ExportResult.Error(ExportError.EXPORT_RESULT_ERROR)
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                val message =
                    "Your license has been revoked or expired. Please contact Acme https://acme.example/faq/kb-tickets/new"

                Log.w(TAG, message)
                // No coroutine is involved on this path, so the Error is set directly from the
                // license callback.
                _resultData.value = ExportResult.Error(ExportError.INVALID_LICENSE)
            }
        }
    }

    /**
     * Returns Success or Error only: any exception while creating the directory or writing either
     * file becomes EXPORT_RESULT_ERROR.
     */
    private fun prepareExportResult(
        transformedExportResult: ExportFlowState.Success,
        analyticsEvent: EditorAnalyticsEvent.ExportFinished,
    ): ExportResult {
        Log.d(TAG, "Export video and preview finished successfully")

        return try {
            val parentDir = exportDir.toFile()

            if (!parentDir.exists()) {
                // The return value of mkdirs is ignored; if the directory still cannot be used,
                // the file writes below throw and the catch turns that into an Error.
                parentDir.mkdirs()
            }

            // Both names are fixed, so each successful export overwrites the preview and metadata
            // files from the previous one.
            val bundleFile = File(parentDir, "exported_meta.txt")
            val previewBitmapFile = File(parentDir, "exported_preview.png")

            ExportResult.Success(
                videoList = transformedExportResult.videoList,
                previewUri = FileUtils.saveFile(transformedExportResult.preview.imageUri, previewBitmapFile),
                bundleUri = FileUtils.writeStringToFile(
                    bundleFile,
                    JSONObject(eventConverter.convert(analyticsEvent)).toString()
                ),
                exportBundle = transformedExportResult.exportBundle,
            )
        } catch (e: Exception) {
            Log.e(TAG, "Could not complete exporting!", e)
            ExportResult.Error(ExportError.EXPORT_RESULT_ERROR)
        }
    }

    /**
     * postValue lets this be called from any thread; the Stopped value is posted after the job is
     * cancelled and the provider is asked to stop.
     */
    override fun stopExport(reason: ExportStopReason) {
        parentJob?.cancel()
        exportDataProvider.requestStopExport()
        _resultData.postValue(ExportResult.Stopped(reason))
    }

    /**
     * Success needs a non-empty list in which every result succeeded. For example, [success,
     * failure(e)] gives Failure(e), and an empty list gives Failure with the IllegalStateException
     * below.
     */
    private fun transformExport(
        videoResult: List<Result<ExportedVideo>>,
        exportBundle: Bundle,
        previewResult: Any,
    ): ExportFlowState {
        val transformedExportResult: ExportFlowState =
            if (videoResult.isNotEmpty() && videoResult.all { it.isSuccess }) {
                // previewResult is typed Any and cast here; startExport always passes the value
                // unwrapped from the preview Result.
                ExportFlowState.Success(
                    videoList = videoResult.map { it.getOrThrow() },
                    exportBundle = exportBundle,
                    preview = previewResult as ExportedPreview
                )
            } else {
                ExportFlowState.Failure(
                    exportedTaskException = videoResult
                        .mapNotNull {
                            // Only the first exception in list order is kept; later failures are
                            // dropped.
                            it.exceptionOrNull()
                        }
                        .firstOrNull()
                        ?: IllegalStateException("No exception in export video and preview tasks!")
                )
            }

        return transformedExportResult
    }

    companion object {
        /**
         * Used as the log tag for every message from this class.
         */
        private const val TAG = "ExportFlowManager"
    }
}
