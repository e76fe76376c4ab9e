/*
 * The outcome of an export flow: videos, bundle and preview on success, or the exception that
 * ended it.
 */
package com.fenriro.sdk.export.data

import android.os.Bundle

sealed class ExportFlowState {

    data class Success(
        val videoList: List<ExportedVideo>,
        val exportBundle: Bundle,
        val preview: ExportedPreview
    ) : ExportFlowState()

    data class Failure(val exportedTaskException: Throwable) : ExportFlowState()
}
