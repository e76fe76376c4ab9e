/*
 * Turns touches on this view into camera gestures: single tap, double tap and pinch zoom.
 * onTouchEvent passes each event to a tap detector only while isExposureGestureEnabled is true,
 * and always to a pinch detector. Both report through cameraGestureCallback, which stays null
 * until a caller sets it, so gestures made before then are dropped. Pinch movement is handed to
 * CameraZoomHandler, which yields the zoom value passed on.
 */
package com.fenriro.sdk.cameraui.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

import com.fenriro.sdk.cameraui.data.CameraZoomHandler

class CameraGesturesView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * A double tap goes to onSwitchFacing, and a single tap is confirmed only after the detector
     * has ruled out a double tap, so one tap never fires both.
     */
    private val commonGesture = CommonGestureDetector(context).apply {
        onSingleTapConfirmed = { event, x, y ->
            cameraGestureCallback?.onSingleTapConfirmed(event, x, y)
        }

        onSwitchFacing = {
            cameraGestureCallback?.onSwitchFacing()
        }
    }
    private val scaleGesture = PinchScaleGestureDetector(context).apply {
        onZoomChangedCallback = {
            cameraGestureCallback?.onZoomChangedCallback(it)
        }
    }
    var cameraGestureCallback: CameraGestureCallback? = null
    /**
     * When false, taps and double taps are ignored, but pinch zoom still works.
     */
    var isExposureGestureEnabled: Boolean = true

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.also {
            if (isExposureGestureEnabled) {
                commonGesture.onTouchEvent(it)
            }
            scaleGesture.onTouchEvent(it)
            // Consuming every non-null event keeps the later events of the same gesture coming to
            // this view.
            return true
        }
        return super.onTouchEvent(event)
    }

    private class CommonGestureDetector(context: Context) {
        var onSingleTapConfirmed: (MotionEvent, Float, Float) -> Unit = { _, _, _ -> }
        var onSwitchFacing: () -> Unit = { }

        private val gestureDetector: GestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                onSingleTapConfirmed.invoke(event, event.x, event.y)
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                onSwitchFacing.invoke()
                return true
            }
        })

        fun onTouchEvent(event: MotionEvent) {
            gestureDetector.onTouchEvent(event)
        }
    }

    private class PinchScaleGestureDetector(context: Context) {
        var onZoomChangedCallback: (Int) -> Unit = { }

        private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // This is the change in finger span in pixels since the last handled event, not a
                // ratio; for example, a span of 300 growing to 320 gives 20, and pinching in gives
                // a negative value.
                val scaleFactor = detector.currentSpan - detector.previousSpan
                // The zoom value comes back through the lambda rather than as a return value, and
                // is forwarded to onZoomChangedCallback.
                CameraZoomHandler.calculateZoom(scaleFactor) { zoom ->
                    onZoomChangedCallback.invoke(zoom)
                }
                // Returning true marks the event as handled, so the next previousSpan is measured
                // from this event instead of piling up movement.
                return true
            }
        })

        fun onTouchEvent(event: MotionEvent) {
            scaleDetector.onTouchEvent(event)
        }
    }

    interface CameraGestureCallback {
        fun onSingleTapConfirmed(event: MotionEvent, xPosition: Float, yPosition: Float)
        fun onSwitchFacing()
        fun onZoomChangedCallback(zoom: Int)
    }
}
