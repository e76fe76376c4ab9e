/*
 * An image view whose overridden background and image setters do nothing while permanentState is
 * true, so the current picture stays in place.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

internal class PermanentImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Calls made while this is true are dropped, not queued; setting it back to false restores
     * nothing until a setter is called again.
     */
    var permanentState: Boolean = false

    override fun setBackgroundResource(resId: Int) {
        if (!permanentState) {
            super.setBackgroundResource(resId)
        }
    }

    override fun setImageResource(resId: Int) {
        if (!permanentState) {
            super.setImageResource(resId)
        }
    }

    override fun setImageBitmap(bm: Bitmap?) {
        if (!permanentState) {
            super.setImageBitmap(bm)
        }
    }

    override fun setImageDrawable(drawable: Drawable?) {
        if (!permanentState) {
            super.setImageDrawable(drawable)
        }
    }
}
