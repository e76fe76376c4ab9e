package com.fenriro.sdk.veui.ui.widget.timeline

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineEffectsContainerView.DragMode

/**
 * Ui class that can manipulate by desired element and draw it as it needs
 *
 * @param leftPointerDrawableResId res id of drawable which is drawn before content view
 * @param rightPointerDrawableResId res id of drawable which is drawn after content view
 * @param contentView View that will be displayed between drawables
 *
 * Note: View consists of three sub view: left pointer, content view, right pointer.
 * [setX] and [getX] are shifted by the pointer width, so the x position refers to the content view.
 */
internal class TimelinePointersView(
    @DrawableRes val leftPointerDrawableResId: Int,
    @DrawableRes val rightPointerDrawableResId: Int,
    val contentView: View,
    context: Context
) : LinearLayout(context) {

    /**
     * The left pointer is added first, and getPointerWidth reads child 0 to get its width.
     */
    val leftPointer: View = ImageView(context).apply {
        setPointerParams(this, DragMode.LEFT_POINTER)
    }
    private val rightPointer: View = ImageView(context).apply {
        setPointerParams(this, DragMode.RIGHT_POINTER)
    }
    /**
     * This records which child was touched, then returns false so the touch still reaches other
     * handlers. ACTION_DOWN on either pointer also starts a long click.
     */
    private val onTouchListener = OnTouchListener { view, event ->
        effectDragMode = view.effectDragMode
        if (event.actionMasked == MotionEvent.ACTION_DOWN && (view == leftPointer || view == rightPointer)) {
            performLongClick()
        }
        false
    }
    private val leftPointerTouchRect = Rect()
    private val rightPointerTouchRect = Rect()

    init {
        orientation = HORIZONTAL
        contentView.effectDragMode = DragMode.EFFECT
        addView(leftPointer)
        // The content view keeps its own layout params. setPointerParams reads their height, so
        // they must already be set when this view is built.
        addView(contentView, contentView.layoutParams)
        addView(rightPointer)
        // The pointers are hidden as INVISIBLE, not GONE, so they keep their width. The x shift
        // therefore does not change with selection.
        setPointersVisibility(false)
        children.forEach {
            it.setOnTouchListener(onTouchListener)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Children are measured with no width limit, and this view is exactly as wide as the three
        // together. Example: pointers of 24 px each and content of 200 px give 248.
        super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec)
        setMeasuredDimension(
            leftPointer.measuredWidth + rightPointer.measuredWidth + contentView.measuredWidth,
            contentView.measuredHeight
        )

    }

    override fun setX(x: Float) {
        // The first call uses the current pointer width, which can be 0 before layout. The value
        // is set again once the width is known.
        super.setX(x - getPointerWidth())

        // Apply the position again once the layout is done, as the pointer width depends on it
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            super.setX(x - getPointerWidth())
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // The listener removes itself, so it applies the position only once.
                    view.removeOnLayoutChangeListener(this)
                    super@TimelinePointersView.setX(x - getPointerWidth())
                }
            })
        }
    }

    override fun getX(): Float {
        // This is the reverse of setX. With a 24 px pointer, setX(100) stores 76 and getX returns
        // 100.
        return super.getX() + getPointerWidth()
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        setPointersVisibility(selected)
    }

    fun activateCurrentPointer(isActivated: Boolean) {
        when (effectDragMode) {
            DragMode.LEFT_POINTER -> leftPointer.isActivated = isActivated
            DragMode.RIGHT_POINTER -> rightPointer.isActivated = isActivated
            else -> Log.w(TAG, "Unhandled state - $effectDragMode")
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The pointer hit rects are cached in this view's coordinates after each layout, for use
        // in dispatchTouchEvent.
        leftPointer.getHitRect(leftPointerTouchRect)
        rightPointer.getHitRect(rightPointerTouchRect)
    }

    // Touches over the area of a pointer view are not handled while that pointer view is not visible.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Do not handle touches when the touch is over a pointer view that is not visible
        return if ((leftPointerTouchRect.contains(ev.x.toInt(), ev.y.toInt()) && leftPointer.visibility != View.VISIBLE) ||
            (rightPointerTouchRect.contains(ev.x.toInt(), ev.y.toInt()) && rightPointer.visibility != View.VISIBLE)
        ) {
            // Returning false leaves the touch unconsumed, so a hidden pointer's area passes
            // touches to the views behind.
            false
        } else {
            super.dispatchTouchEvent(ev)
        }
    }

    // Width of the left pointer (the first child)
    private fun getPointerWidth(): Int {
        return (getChildAt(0).width)
    }

    private fun setPointersVisibility(show: Boolean) {
        leftPointer.visibility = if (show) View.VISIBLE else View.INVISIBLE
        rightPointer.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    private fun setPointerParams(imageView: ImageView, dragMode: DragMode) {
        val drawableResId = when (dragMode) {
            DragMode.LEFT_POINTER -> leftPointerDrawableResId
            DragMode.RIGHT_POINTER -> rightPointerDrawableResId
            else -> throw IllegalArgumentException("Not supported type")
        }

        val imageDrawable = requireNotNull(ContextCompat.getDrawable(imageView.context, drawableResId))
        val height = contentView.layoutParams.height
        // Each pointer view is twice as wide as its drawable. For a 12 px drawable, the view is 24
        // px.
        val params = LayoutParams(imageDrawable.intrinsicWidth * 2, height)
        imageView.layoutParams = params
        val scaleWidth = imageDrawable.intrinsicWidth
        val scaleHeight = imageDrawable.intrinsicHeight
        // This centers the image vertically. A height of 60 with a drawable 40 high gives a shift
        // of 10.
        val shiftY = (height - imageDrawable.intrinsicHeight) / 2f
        val srcRect = Rect(0, 0, scaleWidth, scaleHeight)
        val src = RectF(srcRect)
        val dst = RectF(0F, shiftY, (scaleWidth * 2).toFloat(), shiftY + scaleHeight)
        imageView.scaleType = ImageView.ScaleType.MATRIX
        val scaleType = when (dragMode) {
            // The dst rect has twice the width and the same height, so the image keeps its size.
            // END places the left image against the content, and START does the same for the right
            // image.
            DragMode.LEFT_POINTER -> Matrix.ScaleToFit.END
            DragMode.RIGHT_POINTER -> Matrix.ScaleToFit.START
            else -> throw IllegalArgumentException("Not supported type")
        }
        val matrix = Matrix()
        matrix.setRectToRect(src, dst, scaleType)
        imageView.imageMatrix = matrix
        imageView.setImageDrawable(imageDrawable)
        imageView.effectDragMode = dragMode
    }

    companion object {
        private const val TAG = "TimelinePointersView"
    }
}
