package com.fenriro.sdk.veui.ui.widget.gestures

import android.view.MotionEvent

/**
 * Base of the two-pointer gesture detectors: tracks the ids of the two active pointers
 * (fingers) and whether a gesture is in progress.
 */
abstract class AbstractGestureDetector {

    /**
     * True while two pointers are tracked.
     */
    var isInProgress = false
        protected set

    protected var activePointerIdFirst = INVALID_POINTER_ID
    protected var activePointerIdSecond = INVALID_POINTER_ID

    /**
     * True when the first tracked pointer was assigned last, so a new finger replaces the second.
     */
    protected var isFirstPointerActiveRecently = false

    open fun onTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                activePointerIdFirst = event.getPointerId(0)
                isFirstPointerActiveRecently = true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                val newPointerId = event.getPointerId(event.actionIndex)
                if (!isInProgress || activePointerIdSecond == INVALID_POINTER_ID) {
                    if (activePointerIdFirst == INVALID_POINTER_ID) {
                        activePointerIdFirst = newPointerId
                    } else {
                        activePointerIdSecond = newPointerId
                    }
                    isFirstPointerActiveRecently = false
                } else if (isFirstPointerActiveRecently) {
                    activePointerIdSecond = newPointerId
                    isFirstPointerActiveRecently = false
                } else {
                    activePointerIdFirst = newPointerId
                    isFirstPointerActiveRecently = true
                }
                isInProgress = activePointerIdFirst != INVALID_POINTER_ID &&
                        activePointerIdSecond != INVALID_POINTER_ID
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> reset()
        }
    }

    open fun reset() {
        isInProgress = false
        activePointerIdFirst = INVALID_POINTER_ID
        activePointerIdSecond = INVALID_POINTER_ID
        isFirstPointerActiveRecently = false
    }

    /**
     * @return the index of a pointer that is neither [otherActivePointerId] nor the pointer at
     * [removedPointerIndex], or -1 when there is none.
     */
    protected fun findNewActivePointerIndex(
        event: MotionEvent,
        otherActivePointerId: Int,
        removedPointerIndex: Int
    ): Int {
        val otherActiveIndex =
            if (otherActivePointerId != INVALID_POINTER_ID) event.findPointerIndex(otherActivePointerId) else -1
        for (i in 0 until event.pointerCount) {
            if (i != removedPointerIndex && i != otherActiveIndex) {
                return i
            }
        }
        return -1
    }

    companion object {
        const val INVALID_POINTER_ID = -1
    }
}
