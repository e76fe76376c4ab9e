/*
 * Shows the three export stages: started, succeeded with its result, and failed.
 */
package com.fenriro.sdk.export.data

interface ExportNotificationManager {
    fun showExportStartedNotification()
    fun showSuccessfulExportNotification(result: ExportResult.Success)
    fun showFailedExportExportNotification()
}
