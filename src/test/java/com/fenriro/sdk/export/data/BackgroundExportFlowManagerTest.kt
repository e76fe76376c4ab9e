/*
 * Tests BackgroundExportFlowManager with FakeExportDataProvider and recording collaborators.
 * Notification and publish calls are appended as strings to events, and resultData values are
 * appended to results through observeForever. Each test calls startExport, then pumps the main
 * looper with idleUntil until the last result is of the expected kind. The cases cover an export
 * refused for its licence, a successful one, and a failed one. The successful export notifies,
 * publishes and notifies again in that order; the failed one shows only the started and failed
 * notifications.
 */
package com.fenriro.sdk.export.data

import android.net.Uri
import com.fenriro.sdk.test.LicenseTestHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackgroundExportFlowManagerTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Results seen by the observer, in order; tests read the last one.
     */
    private val results = mutableListOf<ExportResult>()
    private val events = mutableListOf<String>()

    @After
    fun tearDown() = LicenseTestHelper.reset()

    /**
     * errorParser maps any failure to EXPORT_RESULT_ERROR, so an export failure can be told apart
     * from INVALID_LICENSE in the results.
     */
    private fun manager(provider: FakeExportDataProvider) = BackgroundExportFlowManager(
        exportDataProvider = provider,
        exportNotificationManager = object : ExportNotificationManager {
            override fun showExportStartedNotification() {
                events += "started"
            }

            override fun showSuccessfulExportNotification(result: ExportResult.Success) {
                events += "success"
            }

            override fun showFailedExportExportNotification() {
                events += "failed"
            }
        },
        exportDir = Uri.fromFile(File(folder.root, "export")),
        publishManager = object : PublishManager {
            override fun publish(video: ExportedVideo) {
                // Records the last path segment of the published video's source, which is v.mp4
                // for exportedVideo's file.
                events += "publish ${video.sourceUri.lastPathSegment}"
            }
        },
        errorParser = { ExportError.EXPORT_RESULT_ERROR },
        exportBundleProvider = emptyBundles(),
        eventConverter = { mapOf("export_success" to true) }
    ).also { it.resultData.observeForever { result -> results += result } }

    @Test
    fun standInLicenceRefusesTheExport() {
        // No licence is granted here and the preview also fails; expecting INVALID_LICENSE with no
        // events shows the licence is checked before the started notification.
        val manager = manager(FakeExportDataProvider(Result.failure(IllegalStateException()), emptyList()))

        manager.startExport(taskParams())
        idleUntil { results.last() is ExportResult.Error }

        assertEquals(ExportResult.Error(ExportError.INVALID_LICENSE), results.last())
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun exportShowsItsNotificationsAndPublishes() {
        LicenseTestHelper.grant()
        val preview = ExportedPreview(Uri.fromFile(previewFile(folder.root)))
        val manager = manager(FakeExportDataProvider(Result.success(preview), listOf(Result.success(exportedVideo(folder.root)))))

        manager.startExport(taskParams())
        idleUntil { results.last() is ExportResult.Success }

        // Publishing happens between the started and success notifications.
        assertEquals(listOf("started", "publish v.mp4", "success"), events)
    }

    @Test
    fun failedExportShowsTheFailureNotification() {
        LicenseTestHelper.grant()
        val preview = ExportedPreview(Uri.fromFile(previewFile(folder.root)))
        val manager = manager(FakeExportDataProvider(Result.success(preview), listOf(Result.failure(IllegalStateException()))))

        manager.startExport(taskParams())
        idleUntil { results.last() is ExportResult.Error }

        // No publish event appears, so a failed video is not published.
        assertEquals(listOf("started", "failed"), events)
    }
}
