/*
 * Turns touches on a view into start, repeated location and end callbacks. onTouch keeps a copy of
 * the latest event. Each move posts a runnable that reports that copy and then reposts itself, so
 * locations keep arriving while the finger rests. Down and up/cancel set isInProgress and call
 * onStart/onEnd.
 */
package com.fenriro.sdk.veui.ui.widget.blur

import android.os.Handler
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View

class BlurDragTouchListener(private val actionCallback: ActionCallback) : View.OnTouchListener {

    private val handler = Handler()

    private var previousEvent: MotionEvent? = null

    var isInProgress = false
        private set

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // The old copy is recycled before it is replaced, so only one obtained copy is held at a
        // time.
        previousEvent?.recycle()
        previousEvent = MotionEvent.obtain(event)
        when (event.actionMasked) {
            ACTION_DOWN -> {
                isInProgress = true
                actionCallback.onStart()
            }
            ACTION_MOVE -> {
                // Pending runs are cleared first, so a burst of moves leaves a single update loop.
                handler.removeCallbacksAndMessages(null)
                handler.post(RepetitiveLocationUpdate())
            }
            ACTION_UP, ACTION_CANCEL -> {
                isInProgress = false
                actionCallback.onEnd()
            }
        }
        // Returning true consumes DOWN, so later MOVE and UP events reach this listener.
        return true
    }

    interface ActionCallback {
        fun onLocation(x: Float, y: Float, fingerX: Float, fingerY: Float)
        fun onStart()
        fun onEnd()
    }

    private inner class RepetitiveLocationUpdate : Runnable {
        override fun run() {
            // validate states
            val event = previousEvent ?: return
            // After UP or CANCEL this check ends the loop without reposting.
            if (!isInProgress) return
            if (event.actionMasked != ACTION_MOVE) return // up and down actions are skipped
            // real action
            actionCallback.onLocation(event.x, event.y, event.rawX, event.rawY)
            // repetitive
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(RepetitiveLocationUpdate(), LOCATION_UPDATE_DELAY_MS)
        }
    }

    companion object {
        /**
         * 30 ms gives about 33 location reports per second while a drag is held.
         */
        private const val LOCATION_UPDATE_DELAY_MS = 30L
    }
}
