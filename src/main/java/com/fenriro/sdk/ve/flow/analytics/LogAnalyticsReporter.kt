/*
 * Writes each reported event to the debug log in its string form and does nothing else with it.
 */
package com.fenriro.sdk.ve.flow.analytics

import android.util.Log
import com.fenriro.sdk.core.analytics.AppAnalytics
import com.fenriro.sdk.core.analytics.AppAnalyticsEvent

class LogAnalyticsReporter: AppAnalytics.Reporter {
    companion object {
        private const val TAG = "LogAnalyticsReporter"
    }


    override fun report(event: AppAnalyticsEvent) {
        Log.d(TAG, "Report event: $event")
    }
}
