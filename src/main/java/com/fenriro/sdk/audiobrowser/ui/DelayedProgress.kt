package com.fenriro.sdk.audiobrowser.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Delay in milliseconds before the progress indicator is shown.
 */
private const val PROGRESS_INDICATOR_DELAY = 300L

// Waits before the progress indicator is shown
internal suspend fun CoroutineScope.awaitProgressDelay() {
    delay(PROGRESS_INDICATOR_DELAY)
}
