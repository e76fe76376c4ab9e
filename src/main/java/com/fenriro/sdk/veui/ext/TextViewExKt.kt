/*
 * Styles EditText and TextView content: a rounded background span over the whole text, pixel text
 * sizing, translation of view alignment into a Layout alignment, and removal of all spans of one
 * type.
 */
package com.fenriro.sdk.veui.ext

import android.graphics.Color
import android.text.Editable
import android.text.Layout
import android.text.Spannable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.fenriro.sdk.veui.ui.widget.RoundedBackgroundColorSpan

internal fun EditText.setTextBackgroundColor(colorRes: Int, padding: Float, radius: Float) {
    //Set background color
    val colorSpan = RoundedBackgroundColorSpan(
        ContextCompat.getColor(context, colorRes),
        this, padding, radius
    )
    // Old rounded spans are removed first, so repeated calls replace the background instead of
    // stacking several spans.
    text
        .getSpans(0, text.length, RoundedBackgroundColorSpan::class.java)
        .forEach {
            text.removeSpan(it)
        }
    // Inclusive on both ends, so text typed at either edge still falls inside the span.
    text.setSpan(
        colorSpan,
        0,
        this.length(),
        Spannable.SPAN_INCLUSIVE_INCLUSIVE
    )

    //Remove shadow layer
    setShadowLayer(padding, 0f, 0f, Color.TRANSPARENT)
}

internal fun TextView.setTextSizePx(size: Float) {
    // textSize is already in pixels, so an equal value skips a needless size update.
    if (textSize != size) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }
}

/**
 * Uses the horizontal gravity when the alignment is gravity-based; VIEW_START, VIEW_END and any
 * other value fall back to ALIGN_NORMAL.
 */
internal val TextView.layoutAlignment
    get() = when (this.textAlignment) {
        View.TEXT_ALIGNMENT_GRAVITY -> {
            // Only the horizontal part of the gravity is compared; vertical flags are ignored.
            when (this.gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
                Gravity.START -> Layout.Alignment.ALIGN_NORMAL
                Gravity.END -> Layout.Alignment.ALIGN_OPPOSITE
                Gravity.CENTER_HORIZONTAL -> Layout.Alignment.ALIGN_CENTER
                else -> Layout.Alignment.ALIGN_NORMAL
            }
        }
        View.TEXT_ALIGNMENT_TEXT_START -> Layout.Alignment.ALIGN_NORMAL
        View.TEXT_ALIGNMENT_CENTER -> Layout.Alignment.ALIGN_CENTER
        View.TEXT_ALIGNMENT_TEXT_END -> Layout.Alignment.ALIGN_OPPOSITE
        else -> Layout.Alignment.ALIGN_NORMAL
    }

/**
 * Reified T supplies the span class from the type argument, e.g.
 * removeAllSpans<RoundedBackgroundColorSpan>().
 */
internal inline fun <reified T> Editable.removeAllSpans() {
    getSpans(0, length, T::class.java).forEach { removeSpan(it) }
}
