/*
 * Defines the flow event recording which entry point opened the video editor.
 */
package com.fenriro.sdk.ve.analytics

import com.fenriro.sdk.core.analytics.AppAnalyticsEvent
import com.fenriro.sdk.ve.domain.EntryPoint

sealed class FlowAnalyticsEvent : AppAnalyticsEvent {
    data class VideoEditorOpened(val entryPoint: EntryPoint) : FlowAnalyticsEvent()
}
