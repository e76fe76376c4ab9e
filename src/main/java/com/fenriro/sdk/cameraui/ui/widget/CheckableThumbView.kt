/*
 * Wraps one gallery thumbnail that draws a border and scales up while its resource is checked.
 * Scale factors and an inner image margin are read once from the CheckableEffectView attributes at
 * construction. setResource must be called before animateScale, because animateScale reads the
 * lateinit resource. setResource also resets the scale, so each animation starts from the
 * unchecked size.
 */
package com.fenriro.sdk.cameraui.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.cameraui.domain.CheckableSimpleGalleryResource
import com.fenriro.sdk.core.ui.ext.updateMargin
import com.fenriro.sdk.core.ui.widget.BorderedImageView

internal class CheckableThumbView @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    private val scaleFactorAnimationChecked: Float
    private val scaleFactorAnimationUnchecked: Float

    /**
     * Reading this before setResource throws UninitializedPropertyAccessException.
     */
    private lateinit var galleryResource: CheckableSimpleGalleryResource

    companion object {
        private const val ANIMATION_DURATION_MS = 200L
        private const val DEFAULT_CHECKED_SCALE = 1.2f
        private const val DEFAULT_UNCHECKED_SCALE = 1f
    }

    init {
        inflate(context, R.layout.view_checkable_gallery_item, this)

        // When an attribute is absent the defaults are 1.2 checked, 1 unchecked and a margin of 0.
        // The margin is applied equally to all four sides of the image.
        context.obtainStyledAttributes(attr, R.styleable.CheckableEffectView).also { arr ->
            scaleFactorAnimationChecked =
                arr.getFloat(R.styleable.CheckableEffectView_scale_checked, DEFAULT_CHECKED_SCALE)
            scaleFactorAnimationUnchecked =
                arr.getFloat(R.styleable.CheckableEffectView_scale_unchecked, DEFAULT_UNCHECKED_SCALE)
            val itemMargin = arr.getDimensionPixelOffset(R.styleable.CheckableEffectView_item_margin, 0)
            findViewById<BorderedImageView>(R.id.thumbImageView)
                .updateMargin(itemMargin, itemMargin, itemMargin, itemMargin)
            // The TypedArray is recycled only after every read, and it must not be used after this
            // call.
            arr.recycle()
        }

        // allow to draw an item beyond parent view bounds
        // it will be useful to animate item scale when it is checked
        clipChildren = false
    }

    fun setResource(newEffect: CheckableSimpleGalleryResource) {
        galleryResource = newEffect
        prepareView()
    }

    fun animateScale() {
        // With the defaults, a checked item animates from 1 to 1.2 over 200 ms, while an unchecked
        // one animates from 1 to 1 with no visible change.
        animate().apply {
            val scale = if (galleryResource.checked) scaleFactorAnimationChecked
            else scaleFactorAnimationUnchecked
            scaleX(scale)
            scaleY(scale)
            duration = ANIMATION_DURATION_MS
        }.start()
    }

    private fun prepareView() {
        findViewById<BorderedImageView>(R.id.thumbImageView).let {
            // The border is drawn only while the resource is checked.
            it.drawBorder = galleryResource.checked
        }

        // start from the unchecked scale before animating
        scaleX = scaleFactorAnimationUnchecked
        scaleY = scaleFactorAnimationUnchecked
    }

}
