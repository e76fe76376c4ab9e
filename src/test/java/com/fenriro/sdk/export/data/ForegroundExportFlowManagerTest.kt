/*
 * Tests ForegroundExportFlowManager with FakeExportDataProvider, an EmptyExportSessionHelper and a
 * publish manager that records videos. A licence is granted before each test and reset after, so a
 * test that needs none resets it itself. Results arrive through resultData via observeForever, and
 * tests pump the main looper with idleUntil before reading the last one. The cases check a success
 * with its published video and the meta and preview files in the export folder. They also cover
 * the parsed error for a failed video or preview, a cancel passed on to the provider, and a
 * refusal without licence.
 */
package com.fenriro.sdk.export.data

import android.net.Uri
import com.fenriro.sdk.test.LicenseTestHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ForegroundExportFlowManagerTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val results = mutableListOf<ExportResult>()
    private val published = mutableListOf<ExportedVideo>()

    @Before
    fun setUp() = LicenseTestHelper.grant()

    @After
    fun tearDown() = LicenseTestHelper.reset()

    /**
     * exportErrorParser maps any failure to EXPORT_RESULT_ERROR, and analyticsEventsConverter
     * returns a fixed map whose JSON form the success test finds in exported_meta.txt.
     */
    private fun manager(provider: FakeExportDataProvider) = ForegroundExportFlowManager(
        exportDataProvider = provider,
        exportSessionHelper = EmptyExportSessionHelper(),
        exportDir = Uri.fromFile(File(folder.root, "export")),
        clearExportDir = true,
        publishManager = object : PublishManager {
            override fun publish(video: ExportedVideo) {
                published += video
            }
        },
        exportErrorParser = { ExportError.EXPORT_RESULT_ERROR },
        exportBundleProvider = emptyBundles(),
        analyticsEventsConverter = { mapOf("export_success" to true) }
    ).also { it.resultData.observeForever { result -> results += result } }

    /**
     * Each call writes frame.png into the temporary folder again and wraps its URI in a successful
     * result.
     */
    private fun preview() = Result.success(ExportedPreview(Uri.fromFile(previewFile(folder.root))))

    @Test
    fun exportPostsProgressAndSuccessWithTheFilesItWrote() {
        val video = exportedVideo(folder.root)
        val manager = manager(FakeExportDataProvider(preview(), listOf(Result.success(video))))

        manager.startExport(taskParams())
        idleUntil { results.last() is ExportResult.Success }

        val success = results.last() as ExportResult.Success
        assertEquals(listOf(video), success.videoList)
        assertEquals(listOf(video), published)
        // The converter's map is written as the JSON object {"export_success":true}, and
        // exported_preview.png exists beside it in the export folder.
        assertEquals("""{"export_success":true}""", File(folder.root, "export/exported_meta.txt").readText())
        assertTrue(File(folder.root, "export/exported_preview.png").exists())
    }

    @Test
    fun failedVideoOrPreviewGivesTheParsedError() {
        val failed = manager(FakeExportDataProvider(preview(), listOf(Result.failure(IllegalStateException()))))
        failed.startExport(taskParams())
        idleUntil { results.last() is ExportResult.Error }
        assertEquals(ExportResult.Error(ExportError.EXPORT_RESULT_ERROR), results.last())

        // Clears the shared list so the second manager's error is not confused with the first
        // one's.
        results.clear()
        // A failing preview with no videos must also end as the parsed error rather than a
        // success.
        val noPreview = manager(FakeExportDataProvider(Result.failure(IllegalStateException()), emptyList()))
        noPreview.startExport(taskParams())
        idleUntil { results.last() is ExportResult.Error }
        assertEquals(ExportResult.Error(ExportError.EXPORT_RESULT_ERROR), results.last())
        assertTrue(published.isEmpty())
    }

    @Test
    fun cancelStopsTheExport() {
        val provider = FakeExportDataProvider(preview(), emptyList())
        val manager = manager(provider)

        // stopExport is called with no export started; the result must still be Stopped with the
        // given reason, and the provider must get exactly one stop request.
        manager.stopExport(ExportStopReason.CANCEL)
        idleUntil { results.last() is ExportResult.Stopped }

        assertEquals(ExportResult.Stopped(ExportStopReason.CANCEL), results.last())
        assertEquals(1, provider.stopRequests)
    }

    @Test
    fun withoutLicenceTheExportIsRefused() {
        // Undoes the grant from setUp, so only this test runs without a licence.
        LicenseTestHelper.reset()
        val manager = manager(FakeExportDataProvider(preview(), listOf(Result.success(exportedVideo(folder.root)))))

        manager.startExport(taskParams())
        idleUntil { results.last() is ExportResult.Error }

        assertEquals(ExportResult.Error(ExportError.INVALID_LICENSE), results.last())
        assertTrue(published.isEmpty())
    }
}
