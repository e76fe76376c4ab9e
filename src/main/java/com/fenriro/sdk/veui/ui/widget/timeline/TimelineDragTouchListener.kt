package com.fenriro.sdk.veui.ui.widget.timeline

import android.os.Handler
import android.view.MotionEvent
import android.view.View

/**
 * Class that observes the current view drag state and call the appropriate
 * callback methods.
 */
internal class TimelineDragTouchListener(private val actionCallback: ActionCallback) : View.OnTouchListener {

    /**
     * Callback that will be called when users start / stop view dragging by touch
     */
    interface ActionCallback {

        /**
         * Drag is start on the view
         */
        fun onStart (view: View)

        /**
         * Location of the dragged view is updated
         */
        fun onLocation(view: View, x: Float, y: Float, fingerX: Float, fingerY: Float)

        /**
         * Drag is end on the view
         */
        fun onEnd(view: View, fingerY: Float)
    }
    var currentViewInDrag: View? = null
        private set
    /**
     * A Handler built with no arguments uses the Looper of the thread that creates this listener.
     */
    private val handler = Handler()
    val isDragInProgress: Boolean
        get() = currentViewInDrag != null
    private var previousEvent: MotionEvent? = null

    fun startDrag(view: View) {
        currentViewInDrag = view
        actionCallback.onStart(view)
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // Only the view passed to startDrag is handled. For any other view this returns false, so
        // its touches go on as normal.
        if (view != currentViewInDrag) {
            return false
        }

        // This keeps a copy of the event, since the framework may reuse the original. The
        // runnable reads whatever this reference holds when it runs.
        previousEvent?.recycle()
        previousEvent = MotionEvent.obtain(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isDragInProgress) {
                    actionCallback.onEnd(view, event.rawY)
                }
                currentViewInDrag = null
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Pending updates are dropped first, so only one update loop runs at a time.
                handler.removeCallbacksAndMessages(null)
                handler.post(RepetitiveLocationUpdate())
            }
            else -> {
                // nop
            }
        }
        return isDragInProgress
    }

    private inner class RepetitiveLocationUpdate : Runnable {
        override fun run() {
            val event = previousEvent ?: return
            val draggedView = currentViewInDrag ?: return
            // The loop stops once the drag has ended or the last event stored is no longer a move.
            if (event.actionMasked != MotionEvent.ACTION_MOVE) {
                return
            }
            actionCallback.onLocation(draggedView, event.x, event.y, event.rawX, event.rawY)
            handler.removeCallbacksAndMessages(null)
            // The location is sent again every 30 ms, even when no new MOVE arrives, until the
            // drag ends.
            handler.postDelayed(RepetitiveLocationUpdate(), LOCATION_UPDATE_DELAY_MS)
        }
    }

    companion object {
        private const val LOCATION_UPDATE_DELAY_MS = 30L
    }
}
