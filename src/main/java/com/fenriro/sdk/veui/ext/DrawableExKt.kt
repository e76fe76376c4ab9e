/*
 * Recolours a drawable according to its concrete type, since each type stores its colour
 * differently; any other drawable type is left unchanged.
 */
package com.fenriro.sdk.veui.ext

import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable

import androidx.annotation.ColorInt

internal fun Drawable.applyColor(@ColorInt color: Int) {
    when (this) {
        is ShapeDrawable -> paint.color = color

        is GradientDrawable -> {
            // Applied as a single-colour state list.
            this.color = ColorStateList.valueOf(color)
        }

        is ColorDrawable -> {
            this.color = color
        }
    }
}
