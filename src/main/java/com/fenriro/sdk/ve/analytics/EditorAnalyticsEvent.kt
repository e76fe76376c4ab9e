/*
 * Defines the editor event raised when export ends, carrying the exported videos and a success
 * flag.
 */
package com.fenriro.sdk.ve.analytics

import com.fenriro.sdk.core.analytics.AppAnalyticsEvent
import com.fenriro.sdk.ve.data.VideoInfo

sealed class EditorAnalyticsEvent : AppAnalyticsEvent {
    data class ExportFinished(val info: List<VideoInfo>, val exportSuccess: Boolean) : EditorAnalyticsEvent()
}
