/*
 * Exposes one LiveData of ExportResult for the sharing screen by merging the export manager's
 * stream with a seed that starts at Inactive. Results other than Inactive from the manager always
 * pass through. An Inactive from the manager is only taken when nothing has been emitted yet,
 * while the seed's Inactive is always taken.
 */
package com.fenriro.sdk.veui.ui.sharing

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenriro.sdk.export.data.ExportFlowManager
import com.fenriro.sdk.export.data.ExportResult

internal class VideoSharingViewModel(
    private val exportFlowManager: ExportFlowManager
) : ViewModel() {

    /**
     * Seed source holding Inactive, so observers get an initial state even before the manager
     * reports anything.
     */
    private val initExport = MutableLiveData<ExportResult.Inactive>(ExportResult.Inactive)

    val exportResultData: MediatorLiveData<ExportResult> = MediatorLiveData<ExportResult>().apply {
        addSource(exportFlowManager.resultData) { result ->
            if (value == null || result !is ExportResult.Inactive) {
                value = result
            }
        }

        addSource(initExport) { result ->
            if (result is ExportResult.Inactive) {
                value = result
            }
        }
    }
}
