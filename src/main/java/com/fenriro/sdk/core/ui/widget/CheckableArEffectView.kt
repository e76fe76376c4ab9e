/*
 * Compound item view for a checkable AR effect. It inflates an image, a download button and a
 * title, configures them from XML attributes, and lays out the title according to a label
 * position. setEffect must be called before getEffect or animateScale, because the effect is a
 * lateinit property. The item is active only when the effect is checked and not downloading. In
 * that case invalidateState shows the border and the active text appearance, and it always snaps
 * the image back to the unchecked scale so that animateScale can then animate it to the checked
 * one.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StyleRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.ui.R
import com.fenriro.sdk.core.ui.ext.updateMargin
import com.fenriro.sdk.core.ui.ext.withTextAppearance

class CheckableArEffectView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    companion object {
        /**
         * With the defaults, animateScale grows an active image from 1.00 to 1.20 over 200 ms.
         */
        private const val DEFAULT_CHECKED_SCALE = 1.20f
        private const val DEFAULT_UNCHECKED_SCALE = 1.00f
        private const val ANIMATION_DURATION_MS = 200L
        private const val DEFAULT_RADIUS = 0f
    }

    private val scaleFactorAnimationChecked: Float
    private val scaleFactorAnimationUnchecked: Float
    @StyleRes private val normalAppearance: Int
    @StyleRes private val activeAppearance: Int
    private val labelPosition: LabelPosition
    private lateinit var checkableArEffect: CheckableArEffect

    init {
        // Inflation must come first, because every findViewById below and the ConstraintSet clone
        // in updateConstraints read the inflated children.
        inflate(context, R.layout.view_checkable_effect, this)

        context.obtainStyledAttributes(attr, R.styleable.CheckableEffectView).apply {

            scaleFactorAnimationChecked =
                getFloat(
                    R.styleable.CheckableEffectView_scale_checked,
                    DEFAULT_CHECKED_SCALE
                )
            scaleFactorAnimationUnchecked = getFloat(
                R.styleable.CheckableEffectView_scale_unchecked,
                DEFAULT_UNCHECKED_SCALE
            )

            val radius = getDimension(R.styleable.CheckableEffectView_corner_radius, DEFAULT_RADIUS)
            findViewById<BorderedImageView>(R.id.effectImageView).setCornerRadius(radius)

            val res = getResourceId(R.styleable.CheckableEffectView_border_drawable, 0)
            findViewById<BorderedImageView>(R.id.effectImageView).setBorderDrawable(res)

            findViewById<ImageView>(R.id.effectDownloadBtn)
                .setImageResource(getResourceId(R.styleable.CheckableEffectView_download_icon, R.drawable.ic_default))

            val itemMargin = getDimensionPixelOffset(R.styleable.CheckableEffectView_item_margin,0)

            val labelMargin = getDimensionPixelOffset(R.styleable.CheckableEffectView_label_margin,0)

            findViewById<BorderedImageView>(R.id.effectImageView).updateMargin(
                left = itemMargin,
                right = itemMargin,
                top = itemMargin
            )

            // An absent attribute falls back to NONE, whose id is 2.
            labelPosition = LabelPosition.getFromId(
                getInt(
                    R.styleable.CheckableEffectView_label_position,
                    LabelPosition.NONE.id
                )
            ).also {
                // This runs inside the attribute block because it needs the margins just read, and
                // it is the only call, so the label layout cannot change after construction.
                updateConstraints(it, itemMargin, labelMargin)
            }

            findViewById<TextView>(R.id.effectTitleView).isVisible =
                labelPosition != LabelPosition.NONE

            normalAppearance = getResourceId(
                R.styleable.CheckableEffectView_normal_appearance,
                R.style.TextEffectItemNormal
            )

            activeAppearance = getResourceId(
                R.styleable.CheckableEffectView_active_appearance,
                R.style.TextEffectItemActive
            )

        }.recycle()

        // Lets the image draw past its own bounds when it is scaled above 1 inside this layout.
        clipChildren = false
    }

    /**
     * Replaces the effect and refreshes the border, title and scale at once, leaving the scale
     * animation to animateScale.
     */
    fun setEffect(newEffect: CheckableArEffect) {
        this.checkableArEffect = newEffect
        invalidateState()
    }

    fun getEffect() = this.checkableArEffect

    fun animateScale() {
        findViewById<BorderedImageView>(R.id.effectImageView).animate().run {
            // Uses the same active rule as invalidateState, so a downloading effect stays at the
            // unchecked scale even when it is checked.
            val scaleFactor = if (checkableArEffect.checked && !checkableArEffect.isDownloading) {
                scaleFactorAnimationChecked
            } else {
                scaleFactorAnimationUnchecked
            }

            scaleX(scaleFactor)
            scaleY(scaleFactor)
            setDuration(ANIMATION_DURATION_MS)
            start()
        }
    }

    var isTitleVisible: Boolean
        get() = findViewById<TextView>(R.id.effectTitleView).isVisible
        set(value) {
            // With NONE the title stays hidden whatever value is passed, so the getter then reads
            // false even after setting true.
            findViewById<TextView>(R.id.effectTitleView).isVisible =
                value && labelPosition != LabelPosition.NONE
        }

    private fun invalidateState() {
        findViewById<BorderedImageView>(R.id.effectImageView).drawBorder =
            checkableArEffect.checked && !checkableArEffect.isDownloading
        findViewById<TextView>(R.id.effectTitleView).run {
            text = checkableArEffect.arEffect.name
            val appearance = if (checkableArEffect.checked && !checkableArEffect.isDownloading) {
                activeAppearance
            } else {
                normalAppearance
            }
            withTextAppearance(appearance)
        }

        // Resets the image child's scale without animation. animateScale scales only the image
        // child.
        findViewById<BorderedImageView>(R.id.effectImageView).run {
            // Cancelling first stops a running animation from overwriting the scale set next.
            animate().cancel()
            scaleX = scaleFactorAnimationUnchecked
            scaleY = scaleFactorAnimationUnchecked
        }
    }

    private fun updateConstraints(labelPosition: LabelPosition, itemMargin : Int, labelMargin: Int) {
        val constraintSet = ConstraintSet()
        // Cloning copies the inflated layout's constraints, so only the bottom links below change.
        constraintSet.clone(this)
        when(labelPosition) {
            // The title sits under the image. The image bottom links to the title top with the
            // label margin, and the title's bottom padding supplies the item margin. When the
            // title is gone, the gone margin puts the item margin under the image instead of the
            // label margin.
            LabelPosition.BELOW_PREVIEW -> {
                constraintSet.connect (findViewById<BorderedImageView>(R.id.effectImageView).id, ConstraintSet.BOTTOM, findViewById<TextView>(R.id.effectTitleView).id, ConstraintSet.TOP, labelMargin)
                constraintSet.connect (findViewById<TextView>(R.id.effectTitleView).id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                findViewById<TextView>(R.id.effectTitleView).setPadding(
                    findViewById<TextView>(R.id.effectTitleView).paddingLeft,
                    findViewById<TextView>(R.id.effectTitleView).paddingTop,
                    findViewById<TextView>(R.id.effectTitleView).paddingRight,
                    itemMargin
                )
                constraintSet.setGoneMargin(findViewById<BorderedImageView>(R.id.effectImageView).id, ConstraintSet.BOTTOM, itemMargin)
            }
            // The image reaches down to the parent with the item margin, and the title's bottom is
            // held the label margin above the image's bottom edge, so the title overlays the
            // image.
            LabelPosition.ON_PREVIEW -> {
                constraintSet.connect (findViewById<BorderedImageView>(R.id.effectImageView).id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, itemMargin)
                constraintSet.connect (findViewById<TextView>(R.id.effectTitleView).id, ConstraintSet.BOTTOM, findViewById<BorderedImageView>(R.id.effectImageView).id, ConstraintSet.BOTTOM, labelMargin)
            }
            LabelPosition.NONE -> {
                constraintSet.connect (findViewById<BorderedImageView>(R.id.effectImageView).id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, itemMargin)
            }
        }
        constraintSet.applyTo(this)
    }

    enum class LabelPosition(val id: Int) {
        ON_PREVIEW(0),
        BELOW_PREVIEW(1),
        NONE(2);

        companion object {
            fun getFromId(id: Int): LabelPosition {
                // Ids 0, 1 and 2 map to ON_PREVIEW, BELOW_PREVIEW and NONE, and any other id makes
                // first throw NoSuchElementException.
                return LabelPosition.values().first { it.id == id }
            }
        }
    }
}
