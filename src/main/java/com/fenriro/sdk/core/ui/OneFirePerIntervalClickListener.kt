package com.fenriro.sdk.core.ui

import android.os.SystemClock
import android.view.View

/**
 * Passes a click on only when at least intervalMs have passed since the last click it passed on,
 * so a double tap runs the action once.
 */
class OneFirePerIntervalClickListener(
    private val intervalMs: Long,
    private val onClick: (View) -> Unit
) : View.OnClickListener {

    private var lastClickTimeMs = 0L

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTimeMs == 0L || now - lastClickTimeMs >= intervalMs) {
            lastClickTimeMs = now
            onClick.invoke(v)
        }
    }
}
