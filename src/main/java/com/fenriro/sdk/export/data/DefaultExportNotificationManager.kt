/*
 * Posts each export stage under one notification id on one low-importance channel, so a later
 * stage replaces the earlier one. Each public method only picks a string, a system icon and
 * whether the notification is ongoing, then calls show.
 */
package com.fenriro.sdk.export.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.fenriro.sdk.veui.R

/**
 * Shows the state of a background export as one notification.
 */
class DefaultExportNotificationManager(private val context: Context) : ExportNotificationManager {

    /**
     * Ongoing while the export runs, so the user cannot swipe it away.
     */
    override fun showExportStartedNotification() =
        show(R.string.export_notification_started, android.R.drawable.stat_sys_upload, true)

    /**
     * The result is not read; every success shows the same text.
     */
    override fun showSuccessfulExportNotification(result: ExportResult.Success) =
        show(R.string.export_notification_success, android.R.drawable.stat_sys_upload_done, false)

    override fun showFailedExportExportNotification() =
        show(R.string.export_notification_failed, android.R.drawable.stat_notify_error, false)

    /**
     * Makes sure the channel exists before posting, since from API 26 a notification needs one.
     */
    private fun show(@StringRes textRes: Int, iconRes: Int, ongoing: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every call.
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.export_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
        // Uses the fixed channel id, so it matches the channel made just above.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(iconRes)
            .setContentTitle(context.getString(textRes))
            .setOngoing(ongoing)
            .build()
        // Any exception from notify is caught and dropped, so a failed post never reaches the
        // export flow.
        runCatching { NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification) }
    }

    /**
     * One channel and one id shared by all three stages.
     */
    companion object {
        private const val CHANNEL_ID = "export"
        private const val NOTIFICATION_ID = 1001
    }
}
