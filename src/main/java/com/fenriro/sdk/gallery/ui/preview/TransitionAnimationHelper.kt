/*
 * Animates the preview view in from a start rectangle and fades it out.
 */
package com.fenriro.sdk.gallery.ui.preview

import android.graphics.Rect
import android.view.View

/**
 * The preview grows out of the thumb's rectangle and fades away when it closes.
 */
internal object TransitionAnimationHelper {

    fun animateAppearance(view: View, startPos: Rect, duration: Long) {
        val endPos = Rect().also { view.getGlobalVisibleRect(it) }
        // Before layout the view has no visible rectangle, and its zero size would give an
        // infinite scale, so the view then just appears without animation.
        if (endPos.isEmpty) return
        // With the pivot at the top-left corner, scale plus translation lays the view over
        // startPos; e.g. a 200 px thumb over a 1000 px view starts at scale 0.2.
        view.pivotX = 0f
        view.pivotY = 0f
        view.scaleX = startPos.width().toFloat() / endPos.width()
        view.scaleY = startPos.height().toFloat() / endPos.height()
        view.translationX = (startPos.left - endPos.left).toFloat()
        view.translationY = (startPos.top - endPos.top).toFloat()
        view.animate().setDuration(duration).scaleX(1f).scaleY(1f).translationX(0f).translationY(0f)
    }

    fun animateDisappearance(view: View, duration: Long, onFinish: () -> Unit) {
        view.animate().setDuration(duration).alpha(0f).withEndAction(onFinish)
    }
}
