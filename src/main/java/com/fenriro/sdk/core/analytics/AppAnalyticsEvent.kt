package com.fenriro.sdk.core.analytics

/**
 * An event that [AppAnalytics] dispatches to its reporters.
 */
interface AppAnalyticsEvent
