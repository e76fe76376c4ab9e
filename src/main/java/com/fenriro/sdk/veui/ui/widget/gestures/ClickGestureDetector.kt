package com.fenriro.sdk.veui.ui.widget.gestures

import android.view.MotionEvent
import kotlin.math.hypot

/**
 * Reports a tap: one pointer down and up within [CLICK_MAX_DURATION_MS], moving less than
 * [CLICK_MAX_DISTANCE_PX] on the screen (so a view dragged along with the finger does not hide the move). A second pointer cancels the tap.
 */
class ClickGestureDetector(private val callback: ActionCallback) : AbstractGestureDetector() {

    private var downX = 0f
    private var downY = 0f
    private var downTimeMs = 0L
    private var isClickCandidate = false

    override fun onTouchEvent(event: MotionEvent) {
        super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                downTimeMs = event.eventTime
                isClickCandidate = true
            }
            MotionEvent.ACTION_MOVE -> {
                if (isClickCandidate && hypot(event.rawX - downX, event.rawY - downY) > CLICK_MAX_DISTANCE_PX) {
                    isClickCandidate = false
                }
            }
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> isClickCandidate = false
            MotionEvent.ACTION_UP -> {
                val isClick = isClickCandidate &&
                        event.eventTime - downTimeMs <= CLICK_MAX_DURATION_MS &&
                        hypot(event.rawX - downX, event.rawY - downY) <= CLICK_MAX_DISTANCE_PX
                isClickCandidate = false
                if (isClick) {
                    callback.onClick()
                }
            }
        }
    }

    interface ActionCallback {
        fun onClick()
    }

    companion object {
        const val CLICK_MAX_DURATION_MS = 300L
        const val CLICK_MAX_DISTANCE_PX = 10f
    }
}
