/*
 * Sizes an interest field to its text: the size chosen by InterestSize.findBestSize sets the text
 * size and equal top and bottom padding, while left and right padding are kept.
 */
@file:JvmName("InterestViewKt")

package com.fenriro.sdk.veui.ui.widget

import android.widget.EditText
import com.fenriro.sdk.veui.ext.setTextSizePx
import com.fenriro.sdk.veui.ui.interaction.InterestSize

internal fun EditText.applySize(text: CharSequence?) {
    InterestSize.findBestSize(text).also { size ->
        val textSize = context?.resources?.getDimensionPixelSize(size.textSizeResId) ?: 0
        val padding = context?.resources?.getDimensionPixelOffset(size.paddingResId) ?: 0
        setTextSizePx(textSize.toFloat())
        setPadding(paddingLeft, padding, paddingRight, padding)
        // setCompoundDrawables uses each drawable's current bounds, so all four are first made
        // square at the text size; empty slots stay null.
        compoundDrawables.toList().onEach { drawable -> drawable?.setBounds(0, 0, textSize, textSize) }.let { drawables ->
            setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3])
        }
    }
}
