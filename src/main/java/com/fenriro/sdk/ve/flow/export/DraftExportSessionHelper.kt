package com.fenriro.sdk.ve.flow.export

import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.export.data.ExportSessionHelper
import com.fenriro.sdk.ve.domain.EntryPoint
import com.fenriro.sdk.ve.flow.session.SessionManager

/**
 * Cleans the flow's session after an export that asks for it: the exported draft is dropped for a
 * new empty one, and the next start is a fresh one.
 */
class DraftExportSessionHelper(
    private val draftManager: DraftManager,
    private val sessionManager: SessionManager
) : ExportSessionHelper {

    override fun cleanSessionData() {
        draftManager.resetPreviousDraft()
        sessionManager.saveEntryPoint(EntryPoint.DEFAULT)
    }
}
