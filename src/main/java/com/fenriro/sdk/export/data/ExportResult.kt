/*
 * The states of an export as the UI observes them: idle, running with preview and percent, done,
 * failed or stopped.
 */
package com.fenriro.sdk.export.data

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelable, as `VideoSharingFragment.newInstance(exportResult, ...)` hands it over in the
 * fragment's arguments.
 */
sealed class ExportResult : Parcelable {

    /**
     * The state before any export and after setInactive.
     */
    @Parcelize
    object Inactive : ExportResult()

    /**
     * preview is Uri.EMPTY until the preview image is ready. percentage is the reported percent, 0
     * by default.
     */
    @Parcelize
    data class Progress(
        val preview: Uri,
        val audioUri: Uri? = null,
        val percentage: Int = 0
    ) : ExportResult()

    /**
     * In ForegroundExportFlowManager, previewUri and bundleUri point to the files written into the
     * export directory.
     */
    @Parcelize
    data class Success(
        val videoList: List<ExportedVideo>,
        val previewUri: Uri,
        val bundleUri: Uri,
        val exportBundle: Bundle
    ) : ExportResult()

    /**
     * type picks the message shown to the user.
     */
    @Parcelize
    data class Error(val type: ExportError) : ExportResult()

    @Parcelize
    data class Stopped(val reason: ExportStopReason) : ExportResult()
}
