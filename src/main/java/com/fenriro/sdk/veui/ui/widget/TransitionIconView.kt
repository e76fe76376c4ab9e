/*
 * Inflates a layout holding a single ImageView and lets callers change that image's size and
 * drawable.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.fenriro.sdk.core.ui.ext.getLayoutInflater
import com.fenriro.sdk.veui.R

/**
 * Container view for displaying transition icon.
 */
class TransitionIconView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attr, defStyle) {

    init {
        context.getLayoutInflater().inflate(R.layout.view_transition_icon, this)
    }

    fun setIconSize(size: Int) {
        val imageView = findViewById<ImageView>(R.id.transitionIconView)
        // Reassigning layoutParams, rather than only mutating them, makes the view request a new
        // layout at the new size.
        imageView.layoutParams = imageView.layoutParams.also {
            it.width = size
            it.height = size
        }
    }

    fun setIcon(@DrawableRes drawableRes: Int) {
        findViewById<ImageView>(R.id.transitionIconView).setImageResource(drawableRes)
        // The resource id is kept in the tag, so the drawable currently shown can be read back
        // from the view.
        findViewById<ImageView>(R.id.transitionIconView).tag = drawableRes
    }
}
