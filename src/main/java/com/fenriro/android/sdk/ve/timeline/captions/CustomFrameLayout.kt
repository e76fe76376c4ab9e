/*
 * A FrameLayout that passes every touch event it receives to an optional listener.
 */
package com.fenriro.android.sdk.ve.timeline.captions

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class CustomFrameLayout @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attr, defStyle) {

    private var motionEventListener: ((MotionEvent) -> Unit)? = null

    fun setMotionEventListener(listener: (MotionEvent) -> Unit) {
        motionEventListener = listener
    }

    /**
     * It returns true even with no listener, so the event is consumed and, after ACTION_DOWN, this
     * view receives the rest of the gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        motionEventListener?.invoke(event)
        return true
    }

}
