package com.fenriro.sdk.veui.ui.widget.blur

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.fenriro.sdk.veui.R
import kotlin.math.abs

/**
 * The frame of a blur area on the board: a circle or a square outline of the blurred region,
 * drawn brighter while selected. The user drags it with one finger; a touch that does not move
 * is a click.
 *
 * The outline colours and width come from the theme (the board wraps its context in
 * `blurEffectViewStyle`).
 */
@SuppressLint("ViewConstructor")
class BlurEffectView(
    context: Context,
    private val borderType: BorderType,
    layoutParams: FrameLayout.LayoutParams
) : View(context) {

    sealed class BorderType {
        object Circle : BorderType()
        object Square : BorderType()
    }

    interface ActionCallback {
        fun onStart()
        fun onEnd()
        fun onClick()
        fun onChange()
    }

    var actionCallback: ActionCallback? = null

    /**
     * The size of the blurred region, which is the view's size.
     */
    val contentWidth: Int
        get() = layoutParams.width
    val contentHeight: Int
        get() = layoutParams.height

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val borderColor: Int
    private val selectedBorderColor: Int
    private val borderRect = RectF()

    private var downRawX = 0f
    private var downRawY = 0f
    private var downViewX = 0f
    private var downViewY = 0f
    private var isMoved = false

    private val dragTouchListener = BlurDragTouchListener(object : BlurDragTouchListener.ActionCallback {
        override fun onLocation(x: Float, y: Float, fingerX: Float, fingerY: Float) {
            // Placed from the finger's screen position, so the repeated updates of a resting
            // finger keep the view where it is.
            val newX = downViewX + fingerX - downRawX
            val newY = downViewY + fingerY - downRawY
            if (!isMoved && abs(newX - downViewX) < TOUCH_SLOP_PX && abs(newY - downViewY) < TOUCH_SLOP_PX) {
                return
            }
            isMoved = true
            if (newX != this@BlurEffectView.x || newY != this@BlurEffectView.y) {
                this@BlurEffectView.x = newX
                this@BlurEffectView.y = newY
                actionCallback?.onChange()
            }
        }

        override fun onStart() {
            actionCallback?.onStart()
        }

        override fun onEnd() {
            actionCallback?.onEnd()
            if (!isMoved) {
                actionCallback?.onClick()
            }
        }
    })

    init {
        this.layoutParams = layoutParams
        context.obtainStyledAttributes(R.styleable.BlurEffectView).apply {
            borderColor = getColor(R.styleable.BlurEffectView_blur_effect_border_color, Color.GRAY)
            selectedBorderColor = getColor(R.styleable.BlurEffectView_blur_effect_border_color_selected, Color.WHITE)
            borderPaint.strokeWidth = getDimension(
                R.styleable.BlurEffectView_blur_effect_border_width,
                resources.displayMetrics.density * 2
            )
        }.recycle()
        setOnTouchListener { view, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                downRawX = event.rawX
                downRawY = event.rawY
                downViewX = x
                downViewY = y
                isMoved = false
            }
            dragTouchListener.onTouch(view, event)
        }
    }

    fun changeSize(layoutParams: FrameLayout.LayoutParams) {
        this.layoutParams = layoutParams
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = borderPaint.strokeWidth / 2
        borderRect.set(inset, inset, width - inset, height - inset)
        borderPaint.color = if (isSelected) selectedBorderColor else borderColor
        when (borderType) {
            BorderType.Circle -> canvas.drawOval(borderRect, borderPaint)
            BorderType.Square -> canvas.drawRect(borderRect, borderPaint)
        }
    }

    companion object {
        private const val TOUCH_SLOP_PX = 8f
    }
}
