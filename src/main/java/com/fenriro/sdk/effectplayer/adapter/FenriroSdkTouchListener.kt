/*
 * Translates Android motion events on a view into the editor input manager's touch phases. Down
 * and up events, including those of extra pointers, report only the pointer at the action index.
 * Move and cancel events report every pointer in the event, and each touch is keyed by its pointer
 * id as a Long.
 */
package com.fenriro.sdk.effectplayer.adapter

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import com.fenriro.sdk.core.EditorInputManager
import com.fenriro.sdk.core.params.TouchParams

/**
 * Turns the touches on the preview into the effect player's began, moved, ended and cancelled
 * touches, keyed by pointer id.
 */
class FenriroSdkTouchListener(private val inputManager: EditorInputManager) : View.OnTouchListener {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // actionIndex names the pointer that went down; the pointers already down are not
            // reported again.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN ->
                inputManager.onTouchesBegan(touchOf(event, event.actionIndex))
            MotionEvent.ACTION_MOVE -> inputManager.onTouchesMoved(allTouches(event))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                inputManager.onTouchesEnded(touchOf(event, event.actionIndex))
            MotionEvent.ACTION_CANCEL -> inputManager.onTouchesCancelled(allTouches(event))
            else -> return false
        }
        // Returning true on ACTION_DOWN makes the view receive the rest of the gesture; any action
        // not listed returns false.
        return true
    }

    private fun touchOf(event: MotionEvent, index: Int): Map<Long, TouchParams> {
        val id = event.getPointerId(index).toLong()
        return mapOf(id to TouchParams(event.getX(index), event.getY(index), id))
    }

    /**
     * The fold builds one map over indices 0 until pointerCount; pointer ids are distinct within
     * one event, so no entry replaces another.
     */
    private fun allTouches(event: MotionEvent): Map<Long, TouchParams> =
        (0 until event.pointerCount).fold(mapOf()) { touches, index -> touches + touchOf(event, index) }
}
