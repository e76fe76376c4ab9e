package com.fenriro.sdk.core.domain

import android.os.SystemClock
import android.view.View

/**
 * Lets one action through per interval: a click counts only when the last one that went through
 * is older than the interval.
 */
interface ActionHandler {
    fun setLastTimeClicked(timeMs: Long)

    fun isLastTimeClickGreaterInterval(): Boolean
}

/**
 * Times clicks on [SystemClock.elapsedRealtime]; the first click always goes through.
 */
class ActionPerIntervalHandler(private val intervalMs: Long = DEFAULT_INTERVAL_MS) : ActionHandler {

    private var lastTimeClickedMs: Long? = null

    override fun setLastTimeClicked(timeMs: Long) {
        lastTimeClickedMs = timeMs
    }

    override fun isLastTimeClickGreaterInterval(): Boolean =
        lastTimeClickedMs?.let { SystemClock.elapsedRealtime() - it > intervalMs } ?: true

    private companion object {
        const val DEFAULT_INTERVAL_MS = 500L
    }
}

/**
 * Runs [action] on a click only when [actionHandler] lets it through, and records that click.
 * Views that share one handler share the interval.
 */
fun View.handleOneActionPerInterval(actionHandler: ActionHandler, action: () -> Unit) {
    setOnClickListener {
        if (actionHandler.isLastTimeClickGreaterInterval()) {
            actionHandler.setLastTimeClicked(SystemClock.elapsedRealtime())
            action()
        }
    }
}
