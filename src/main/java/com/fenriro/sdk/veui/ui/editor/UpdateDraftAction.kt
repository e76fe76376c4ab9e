package com.fenriro.sdk.veui.ui.editor

import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.ve.domain.VideoRangeList

internal class UpdateDraftAction(
    private val viewModel: EditorViewModel,
    private val videoRanges: VideoRangeList,
    private val onActionNext: (Boolean, Draft) -> Unit,
    private val skipExport: Boolean
) : () -> Unit {
    /**
     * The draft is updated or saved before the export params are set, so onActionNext always gets
     * the draft persisted in this call.
     */
    override fun invoke() {
        val draft = if (viewModel.shouldUpdateCurrentDraft()) {
            viewModel.updateCurrentDraft()
        } else {
            viewModel.saveCurrentDraft()
        }
        viewModel.setExportParams(videoRanges)
        onActionNext(skipExport, draft)
    }
}
