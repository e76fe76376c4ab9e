package com.fenriro.sdk.veui.ui.widget.gestures

import android.view.MotionEvent
import kotlin.math.hypot

/**
 * The ScaleGestureDetector implementation which tracks the distance change between two pointers (fingers)
 * and reports it by [ActionCallback.onScale].
 * The main concept of scale calculation is distance between two points.
 */
class ScaleGestureDetector(private val callback: ActionCallback) : AbstractGestureDetector() {

    /**
     * Both fields hold copies made with MotionEvent.obtain. Each copy is recycled before it is
     * replaced and again in reset(), because the framework reuses the event object it passes in.
     */
    private var currentEvent: MotionEvent? = null
    private var previousEvent: MotionEvent? = null
    /**
     * Distance between the two tracked pointers now, divided by their distance in previousEvent. A
     * value of 1 means the fingers have not moved apart or together.
     */
    private var currentScale = 0f
    private var previousScale = 0f

    override fun onTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_CANCEL -> {
                if (isInProgress) {
                    onGestureComplete()
                }
            }
            MotionEvent.ACTION_DOWN -> {
                reset()
                super.onTouchEvent(event)
            }
            else -> {
                when (event.actionMasked) {
                    MotionEvent.ACTION_MOVE -> {
                        if (isInProgress) {
                            onPointerMove(event)
                        }
                    }
                    MotionEvent.ACTION_POINTER_UP -> {
                        if (isInProgress) {
                            onSecondPointerUp(event)
                        }
                    }
                    MotionEvent.ACTION_POINTER_DOWN -> {
                        if (isInProgress) {
                            onSecondPointerDown(event)
                        } else {
                            // With no gesture in progress, a second finger going down starts one
                            // and takes this event as the distance baseline.
                            onFirstPointerDown(event)
                        }
                    }
                    else -> {
                        super.onTouchEvent(event)
                    }
                }
            }
        }
    }

    override fun reset() {
        super.reset()
        currentEvent?.recycle()
        previousEvent?.recycle()
        currentEvent = null
        previousEvent = null
        currentScale = 0f
        previousScale = 0f
    }

    private fun onFirstPointerDown(event: MotionEvent) {
        previousEvent?.recycle()
        previousEvent = MotionEvent.obtain(event)
        super.onTouchEvent(event)
        evaluateScale(event)
        callback.onStart()
    }

    private fun onSecondPointerDown(event: MotionEvent) {
        // An extra finger ends the running gesture and starts a new one. The new baseline is this
        // event, so the reported scale starts again from 1.
        callback.onEnd()
        super.onTouchEvent(event)
        previousEvent?.recycle()
        previousEvent = MotionEvent.obtain(event)
        evaluateScale(event)
        callback.onStart()
    }

    private fun onSecondPointerUp(event: MotionEvent) {
        val pointerCount = event.pointerCount
        val actionIndex = event.actionIndex
        val actionId = event.getPointerId(actionIndex)

        var gestureCompleted = true
        // Check if has more than two fingers
        // If true, find a new pointer to track (if any) and calculate scale
        if (pointerCount > 2) {
            // True when the lifted finger is the first tracked pointer. The other tracked pointer
            // then stays and a spare finger replaces the lifted one.
            val isPrimaryFingerAction = actionId == activePointerIdFirst
            // When up, MotionEvent#getPointerId returns id of pointer that is up and it's exactly
            // the pointer we can stop track of.
            // Next line says us that if action up is from first pointer we should track second,
            // if action up is from second finger we should track first, because there is more than two fingers on the screen
            val trackIdx =
                findNewActivePointerIndex(event, if (isPrimaryFingerAction) activePointerIdSecond else activePointerIdFirst, actionIndex)
            // A negative index means no spare finger was found, and the gesture ends below.
            if (trackIdx >= 0) { // assign a new fingers (if any) and continue scaling
                callback.onEnd()
                if (isPrimaryFingerAction) activePointerIdFirst = event.getPointerId(trackIdx)
                else activePointerIdSecond = event.getPointerId(trackIdx)

                isFirstPointerActiveRecently = isPrimaryFingerAction
                callback.onStart()
                isInProgress = true
                gestureCompleted = false
            }

            previousEvent?.recycle()
            previousEvent = MotionEvent.obtain(event)

            // The baseline was just set to this same event, so the scale is measured again from
            // this point.
            evaluateScale(event)
        }

        // The gesture ends here. The finger that stays becomes the only tracked pointer, waiting
        // for another finger to go down.
        if (gestureCompleted) {
            // Calculate scale and then reset state
            evaluateScale(event)
            // Find the remaining pointer (the pointer that will be used as new active pointer)
            val newActivePointerId = if (actionId == activePointerIdFirst) activePointerIdSecond else activePointerIdFirst
            callback.onEnd()
            reset()
            // Init new tracking state
            activePointerIdFirst = newActivePointerId
            isFirstPointerActiveRecently = true
        }
    }

    private fun onGestureComplete() {
        callback.onEnd()
        reset()
    }

    private fun onPointerMove(event: MotionEvent) {
        evaluateScale(event)
        // Only changes are reported. The baseline moves only on pointer down or up, so each value
        // is measured from the gesture start and is not a step between moves.
        if (currentScale != previousScale) {
            callback.onScale(currentScale)
            previousScale = currentScale
        }
    }

    private fun evaluateScale(currentEvent: MotionEvent) {
        this.currentEvent?.recycle()
        this.currentEvent = MotionEvent.obtain(currentEvent)

        // With no baseline event yet, currentScale keeps its old value.
        previousEvent?.let {
            val firstPreviousIndex = it.findPointerIndex(activePointerIdFirst)
            val secondPreviousIndex = it.findPointerIndex(activePointerIdSecond)
            val firstCurrentIndex = currentEvent.findPointerIndex(activePointerIdFirst)
            val secondCurrentIndex = currentEvent.findPointerIndex(activePointerIdSecond)

            val firstPreviousX: Float
            val firstPreviousY: Float
            val secondPreviousX: Float
            val secondPreviousY: Float
            val firstCurrentX: Float
            val firstCurrentY: Float
            val secondCurrentX: Float
            val secondCurrentY: Float

            firstPreviousX = it.getX(firstPreviousIndex)
            firstPreviousY = it.getY(firstPreviousIndex)
            secondPreviousX = it.getX(secondPreviousIndex)
            secondPreviousY = it.getY(secondPreviousIndex)
            firstCurrentX = currentEvent.getX(firstCurrentIndex)
            firstCurrentY = currentEvent.getY(firstCurrentIndex)
            secondCurrentX = currentEvent.getX(secondCurrentIndex)
            secondCurrentY = currentEvent.getY(secondCurrentIndex)

            // Example: fingers at (0,0) and (30,40) before (distance 50), now at (0,0) and (60,80)
            // (distance 100), gives 2.0. A zero baseline distance gives Infinity or NaN, since
            // this is Float division.
            currentScale = hypot(secondCurrentX - firstCurrentX, secondCurrentY - firstCurrentY) / hypot(secondPreviousX - firstPreviousX, secondPreviousY - firstPreviousY)
        }
    }

    interface ActionCallback {
        /**
         * The default bodies do nothing, so callers override only the events they need.
         */
        fun onStart() {}
        fun onScale(scale: Float) {}
        fun onEnd() {}
    }
}
