package com.fenriro.sdk.core.ui

/**
 * Minimal time between two handled clicks of one view.
 */
enum class ClickInterval(val milliseconds: Long) {
    SHORT(300L),
    NORMAL(1000L)
}

object ClickIntervalProvider {
    fun obtainInterval(): ClickInterval = ClickInterval.NORMAL
}
