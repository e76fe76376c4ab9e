package com.fenriro.sdk.export.data

/**
 * Cleans the editing session once its export is done.
 */
interface ExportSessionHelper {
    fun cleanSessionData()
}

class EmptyExportSessionHelper : ExportSessionHelper {
    override fun cleanSessionData() {}
}
