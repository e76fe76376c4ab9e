/*
 * View helpers for height, an animated bottom margin, seekbar progress and a rounded shadowed
 * background; the margin helper cancels any animator found in a view tag before starting a new
 * one.
 */
package com.fenriro.sdk.veui.ext

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat

import com.fenriro.sdk.veui.R

/**
 * Requires layoutParams to be set already; returns the view for chaining.
 */
internal fun View.setHeight(height: Int) = apply {
    layoutParams.height = height
    requestLayout()
}

internal fun View.updateBottomMarginWithAnimation(margin: Int): Animator {
    val prevAnim = getTag(R.id.tag_current_animator)
    (prevAnim as? Animator)?.cancel()
    // Starts from 0 when the layout params carry no margins.
    val oldBottomMargin = (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
    val animator: ValueAnimator = bottomMarginAnimator(this, oldBottomMargin, margin)
    animator.start()
    return animator
}

internal fun AppCompatSeekBar.setAnimatedProgress(progress: Int, animate: Boolean) {
    // The animated overload is used only above Marshmallow; older versions jump straight to the
    // value.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
        setProgress(progress, animate)
    } else {
        setProgress(progress)
    }
}

internal fun View.createInteractionShadowDrawable(
    @ColorRes bgColorRes: Int,
    @DimenRes cornerRadiusRes: Int,
    @ColorRes shadowColorRes: Int,
    @DimenRes elevationRes: Int,
    shadowGravity: Int
): Drawable {
    val radius = context.resources.getDimensionPixelSize(cornerRadiusRes).toFloat()
    val offset = context.resources.getDimensionPixelSize(elevationRes)

    val backgroundColor = ContextCompat.getColor(context, bgColorRes)
    val shadowColorAttrs = ContextCompat.getColor(context, shadowColorRes)

    // Eight values give an x and a y radius for each of the four corners.
    val cornersArray = floatArrayOf(
        radius,
        radius,
        radius,
        radius,
        radius,
        radius,
        radius,
        radius
    )
    val padding = Rect()

    // Sets the padding rect, not the view's own bounds
    padding.left = offset
    padding.right = offset

    // The extra padding and the shadow shift go toward shadowGravity. For example, offset 12 with
    // TOP gives top 24, bottom 12 and dy -4, and the default gives top 12, bottom 24 and dy 4.
    // Integer division truncates, so offset 10 gives a dy of -3 or 3.
    val dy = when (shadowGravity) {
        Gravity.TOP -> {
            padding.top = offset * 2
            padding.bottom = offset
            offset * -1 / 3
        }
        Gravity.CENTER -> {
            padding.top = offset
            padding.bottom = offset
            0
        }
        else -> {
            padding.top = offset
            padding.bottom = offset * 2
            offset / 3
        }
    }

    val shadowDrawable = ShapeDrawable().apply {
        setPadding(padding)
        paint.color = backgroundColor
        // The shadow blur is a third of the corner radius, and the shadow is shifted only
        // vertically, by dy.
        paint.setShadowLayer(radius / 3, 0f, dy.toFloat(), shadowColorAttrs)
        shape = RoundRectShape(cornersArray, null, null)
    }

    return LayerDrawable(arrayOf(shadowDrawable)).apply {
        // Insets by offset on each side and by twice offset at top and bottom, whatever the
        // gravity.
        setLayerInset(0, offset, offset * 2, offset, offset * 2)
    }
}
