/*
 * Shared helpers for the export flow tests. FakeExportDataProvider answers with already completed
 * deferreds built from the results it is given. The free functions build task parameters, a small
 * preview file, an exported video and an export bundle provider returning empty bundles. idleUntil
 * pumps the main looper until a condition holds.
 */
package com.fenriro.sdk.export.data

import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Size
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.core.VideoResolution
import com.fenriro.sdk.export.internal.ExportDataProvider
import com.fenriro.sdk.ve.data.VideoInfo
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.effects.Effects
import kotlinx.coroutines.CompletableDeferred
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * An export data provider that answers with what the test gives it.
 */
class FakeExportDataProvider(
    private val preview: Result<ExportedPreview>,
    private val videos: List<Result<ExportedVideo>>
) : ExportDataProvider {
    /**
     * Counts requestStopExport calls so a test can check that a stop reached the provider.
     */
    var stopRequests = 0

    /**
     * Reports progress 50 once per result while building the list, so the listener runs on the
     * calling thread before the deferred is returned. Each entry carries the same fixed VideoInfo.
     */
    override fun requestExportAsync(params: ExportTaskParams, progressListener: ExportProgressListener) =
        CompletableDeferred(videos.map { result ->
            progressListener.onProgress(50)
            ExportResultData(result, VideoInfo(10, 1000, Size(720, 1280), 0.5625, Effects(), emptyList(), emptyList()))
        })

    override fun requestPreviewAsync(params: ExportTaskParams) = CompletableDeferred(preview)

    override fun requestStopExport() {
        stopRequests++
    }
}

fun taskParams() = ExportTaskParams(
    VideoRangeList(emptyList()), Effects(), emptyList(), 1f, Size(720, 1280), AspectRatio(0.5625), VideoResolution.Exact.HD
)

/**
 * Writes three bytes so the file exists and is not empty; its content is not an image.
 */
fun previewFile(dir: File) = File(dir, "frame.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }

fun exportedVideo(dir: File) = ExportedVideo(Uri.fromFile(File(dir, "v.mp4")), 720, 1280, Uri.EMPTY, Uri.EMPTY, 1000)

fun emptyBundles() = ExportBundleProvider { _, _ -> CompletableDeferred(Bundle()) }

/**
 * Runs the main looper until [done] holds (coroutines post their results to it).
 */
fun idleUntil(done: () -> Boolean) {
    // The 30 s cap stops a condition that never holds from looping forever; the loop then just
    // returns, leaving the caller's assertions to fail.
    val end = System.currentTimeMillis() + 30_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        // Sleeps briefly between passes so work on other threads can post to the looper.
        Thread.sleep(5)
    }
}
