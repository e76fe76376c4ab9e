package com.fenriro.sdk.export.data

import android.net.Uri
import android.os.Bundle

sealed class ExportResult {

    object Inactive : ExportResult()

    data class Progress(
        val preview: Uri,
        val audioUri: Uri? = null,
        val percentage: Int = 0
    ) : ExportResult()

    data class Success(
        val videoList: List<ExportedVideo>,
        val previewUri: Uri,
        val bundleUri: Uri,
        val exportBundle: Bundle
    ) : ExportResult()

    data class Error(val type: ExportError) : ExportResult()

    data class Stopped(val reason: ExportStopReason) : ExportResult()
}
