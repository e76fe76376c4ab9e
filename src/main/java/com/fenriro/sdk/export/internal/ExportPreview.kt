/*
 * Renders one still of an export as a PNG: it finds the range that holds the preview offset,
 * extracts that frame with the export's effects and size, and writes it to one fixed cache file.
 */
package com.fenriro.sdk.export.internal

import android.graphics.Bitmap
import android.net.Uri
import com.fenriro.sdk.export.data.ExportTaskParams
import com.fenriro.sdk.export.data.ExportedPreview
import com.fenriro.sdk.ve.processing.CoverFrameExtractor
import java.io.File

/**
 * The preview of an export: the frame [EditorExportDataProvider.previewOffsetMs] into the
 * timeline (or the last frame of a shorter one), drawn with the effects and saved as a PNG.
 */
internal fun previewAsync(
    params: ExportTaskParams,
    exportDataProvider: EditorExportDataProvider
): Result<ExportedPreview> = runCatching {
    with(exportDataProvider) {
        val ranges = params.videoRanges.data
        var offsetMs = previewOffsetMs
        // Each skipped range's duration is taken off offsetMs; e.g. offset 4000 with ranges of
        // 3000 and 5000 ms picks the second at 1000 ms. If no range holds it, the last range's end
        // is used, and an empty list makes last() throw, which runCatching returns as a failure.
        val range = ranges.firstOrNull { range ->
            val duration = range.playToMs - range.playFromMs
            (offsetMs < duration).also { inRange -> if (!inRange) offsetMs -= duration }
        } ?: ranges.last().also { offsetMs = it.playToMs - it.playFromMs }
        val bitmap = CoverFrameExtractor.extractBitmap(
            context,
            maskRendererFactory,
            videoDecoderFactory,
            range.sourceUri,
            params.effects,
            range.playFromMs + offsetMs,
            params.videoSize,
            range.drawParams
        ) ?: throw IllegalStateException("No preview frame of ${range.sourceUri}")
        val file = File(context.cacheDir, "export_preview.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        ExportedPreview(Uri.fromFile(file))
    }
}
