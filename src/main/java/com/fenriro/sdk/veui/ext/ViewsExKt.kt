package com.fenriro.sdk.veui.ext

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.graphics.Matrix
import android.graphics.Shader
import android.text.Layout
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.fenriro.sdk.veui.ui.ChainStyle

/**
 * Chains [chainIds] horizontally across the layout in [chainStyle], the first of them, [leftId],
 * held to the start and the last, [rightId], to the end.
 */
internal fun ConstraintLayout.buildHorizontalChain(chainStyle: ChainStyle, leftId: Int, rightId: Int, vararg chainIds: Int) {
    ConstraintSet().apply {
        clone(this@buildHorizontalChain)
        createHorizontalChain(
            ConstraintSet.PARENT_ID, ConstraintSet.LEFT,
            ConstraintSet.PARENT_ID, ConstraintSet.RIGHT,
            chainIds, null, chainStyle.constraintChainStyle
        )
        connect(leftId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
        connect(rightId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
        applyTo(this@buildHorizontalChain)
    }
}

internal fun Context.getInputMethodManager(): InputMethodManager? =
    getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

/**
 * Lets the user type in this field: it takes the focus with the cursor at the end, and the
 * keyboard shows.
 */
internal fun EditText.startEdit() {
    isFocusable = true
    isFocusableInTouchMode = true
    requestFocus()
    setSelection(text?.length ?: 0)
    context.getInputMethodManager()?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Ends typing in this field: the keyboard hides and the field gives up the focus.
 */
internal fun EditText.finishEdit() {
    context.getInputMethodManager()?.hideSoftInputFromWindow(windowToken, 0)
    clearFocus()
}

/**
 * The layout alignment that [textView]'s text alignment and gravity give, as the platform's
 * TextView works it out.
 */
internal fun getLayoutAlignment(textView: TextView): Layout.Alignment = when (textView.textAlignment) {
    View.TEXT_ALIGNMENT_CENTER -> Layout.Alignment.ALIGN_CENTER
    View.TEXT_ALIGNMENT_TEXT_END, View.TEXT_ALIGNMENT_VIEW_END -> Layout.Alignment.ALIGN_OPPOSITE
    View.TEXT_ALIGNMENT_GRAVITY -> when (textView.gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
        Gravity.CENTER_HORIZONTAL -> Layout.Alignment.ALIGN_CENTER
        Gravity.END, Gravity.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
        else -> Layout.Alignment.ALIGN_NORMAL
    }
    else -> Layout.Alignment.ALIGN_NORMAL
}

/**
 * Scales [view] on both axes from its current scale to [toValue].
 */
internal fun scaleAnimator(view: View, toValue: Float): Animator =
    ObjectAnimator.ofPropertyValuesHolder(
        view,
        PropertyValuesHolder.ofFloat(View.SCALE_X, view.scaleX, toValue),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, view.scaleY, toValue)
    )

/**
 * This shader turned by [degrees].
 */
internal fun <T : Shader> T.withRotation(degrees: Float): T = apply {
    setLocalMatrix(Matrix().apply { setRotate(degrees) })
}
