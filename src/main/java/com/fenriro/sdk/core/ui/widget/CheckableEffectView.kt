/*
 * Builds a checkable item that shows an effect's image and an optional title. Its scales, corner
 * radius, border, margins, icon size, label position and text appearances are read from XML
 * attributes once, during construction. The label position chosen there rewires the image and
 * title constraints and decides whether the title can ever be shown. Assigning effect stores the
 * CheckableEffect, writes its title and checked-dependent text appearance, and snaps the scale
 * back to the unchecked factor; animateScale then animates toward the checked or unchecked factor.
 * The effect must be assigned before animateScale is called.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.StyleRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import com.fenriro.sdk.core.effects.CheckableEffect
import com.fenriro.sdk.core.ui.R
import com.fenriro.sdk.core.ui.ext.withTextAppearance
import com.fenriro.sdk.core.ui.ext.updateMargin
import kotlinx.android.synthetic.main.view_checkable_effect.view.*

class CheckableEffectView @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    companion object {
        private const val DEFAULT_CHECKED_SCALE = 1.2f
        private const val DEFAULT_UNCHECKED_SCALE = 1.0f
        private const val DEFAULT_RADIUS = 0f
        private const val ANIMATION_DURATION_MS = 200L
    }

    // Target scales for animateScale, read from scale_checked and scale_unchecked with defaults
    // 1.2 and 1.0; the unchecked value is also the resting scale that invalidateState restores.
    private val scaleFactorAnimationChecked: Float
    private val scaleFactorAnimationUnchecked: Float
    private val labelPosition: LabelPosition

    @StyleRes
    private val normalAppearance: Int

    @StyleRes
    private val activeAppearance: Int

    // Stays uninitialized until the effect setter runs, so reading effect or calling animateScale
    // before that throws UninitializedPropertyAccessException.
    private lateinit var checkableEffect: CheckableEffect

    init {
        inflate(context, R.layout.view_checkable_effect, this)

        val attributesArray = context.obtainStyledAttributes(attr, R.styleable.CheckableEffectView)
        scaleFactorAnimationChecked = attributesArray.getFloat(R.styleable.CheckableEffectView_scale_checked, DEFAULT_CHECKED_SCALE)
        scaleFactorAnimationUnchecked = attributesArray.getFloat(R.styleable.CheckableEffectView_scale_unchecked, DEFAULT_UNCHECKED_SCALE)
        val cornerRadius = attributesArray.getDimension(R.styleable.CheckableEffectView_corner_radius, DEFAULT_RADIUS)
        // effectImage has only a getter over the inflated child, so it can be used here even
        // though it is declared below this block; the inflate call above must come first.
        effectImage.setCornerRadius(cornerRadius)

        val borderDrawable = attributesArray.getResourceId(R.styleable.CheckableEffectView_border_drawable, 0)
        effectImage.setBorderDrawable(borderDrawable)
        val effectImageViewMargin = attributesArray.getDimensionPixelOffset(R.styleable.CheckableEffectView_item_margin, 0)
        val effectTitleViewMargin = attributesArray.getDimensionPixelOffset(R.styleable.CheckableEffectView_label_margin, 0)
        effectImage.updateMargin(
            effectImageViewMargin,
            effectImageViewMargin,
            effectImageViewMargin
        )
        val imageSize = attributesArray.getDimensionPixelSize(R.styleable.CheckableEffectView_iconSize, 0)
        // An absent or zero iconSize keeps the layout's own width and height; a positive value,
        // say 48 px, makes the image a 48 x 48 square.
        if (imageSize > 0) {
            effectImage.updateLayoutParams<LayoutParams> {
                width = imageSize
                height = imageSize
            }
        }

        // Defaults to NONE (id 2) when label_position is unset; any other integer without a
        // matching entry makes getFromId throw.
        labelPosition = LabelPosition.getFromId(
            attributesArray.getInt(
                R.styleable.CheckableEffectView_label_position,
                LabelPosition.NONE.id
            )
        )
        // Must run after inflate so that the children exist to be constrained, and uses the
        // margins read just above.
        updateConstraints(
            labelPosition = labelPosition,
            effectImageViewMargin = effectImageViewMargin,
            effectTitleViewMargin = effectTitleViewMargin
        )
        // With NONE the title starts hidden, and isTitleVisible cannot show it later.
        effectTitleView.isVisible = labelPosition != LabelPosition.NONE

        normalAppearance = attributesArray.getResourceId(
            R.styleable.CheckableEffectView_normal_appearance,
            R.style.TextEffectItemNormal
        )
        activeAppearance = attributesArray.getResourceId(
            R.styleable.CheckableEffectView_active_appearance,
            R.style.TextEffectItemActive
        )
        attributesArray.recycle()
        // Lets children draw outside this layout's bounds instead of being clipped to it.
        clipChildren = false
    }

    var isTitleVisible: Boolean
        get() = effectTitleView.isVisible
        set(value) {
            // A request to show the title is ignored when the label position is NONE, so the title
            // can only become visible for ON_PREVIEW or BELOW_PREVIEW.
            effectTitleView.isVisible = value && labelPosition != LabelPosition.NONE
        }

    val effectImage: BorderedImageView
        get() = effectImageView

    var effect: CheckableEffect
        get() = checkableEffect
        set(newEffect) {
            checkableEffect = newEffect
            // Refreshes title, appearance and scale at once, so each assignment discards any scale
            // left by animateScale.
            invalidateState()
        }

    // Animates this whole view from its current scale to the factor for the current checked flag
    // over 200 ms; with the defaults, a checked effect grows to 1.2 and an unchecked one returns
    // to 1.0.
    fun animateScale() {
        animate().apply {
            val scaleFactor = if (checkableEffect.checked) {
                scaleFactorAnimationChecked
            } else {
                scaleFactorAnimationUnchecked
            }
            scaleX(scaleFactor)
            scaleY(scaleFactor)
            duration = ANIMATION_DURATION_MS
        }.start()
    }

    private fun invalidateState() {
        effectTitleView.text = checkableEffect.effect.title
        effectTitleView.withTextAppearance(
            if (checkableEffect.checked) {
                activeAppearance
            } else {
                normalAppearance
            }
        )
        // Sets the unchecked factor directly, without animation, even when the effect is checked;
        // the checked size only appears after animateScale.
        scaleX = scaleFactorAnimationUnchecked
        scaleY = scaleFactorAnimationUnchecked
    }

    private fun updateConstraints(
        labelPosition: LabelPosition,
        effectImageViewMargin: Int,
        effectTitleViewMargin: Int
    ) {
        val constraintSet = ConstraintSet()
        // Starts from the constraints already on the inflated children, so only the bottom edges
        // connected below change.
        constraintSet.clone(this)
        when (labelPosition) {
            // The title's bottom is pinned to the image's bottom, so the label sits over the
            // image, raised by the label margin.
            LabelPosition.ON_PREVIEW -> {
                with(constraintSet) {
                    connect(
                        effectImageView.id,
                        ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.BOTTOM,
                        effectImageViewMargin
                    )
                    connect(
                        effectTitleView.id,
                        ConstraintSet.BOTTOM,
                        effectImageView.id,
                        ConstraintSet.BOTTOM,
                        effectTitleViewMargin
                    )
                }
            }
            // The image's bottom is tied to the title's top with the label margin as the gap, and
            // the title reaches down to the parent's bottom.
            LabelPosition.BELOW_PREVIEW -> {
                with(constraintSet) {
                    connect(
                        effectImageView.id,
                        ConstraintSet.BOTTOM,
                        effectTitleView.id,
                        ConstraintSet.TOP,
                        effectTitleViewMargin
                    )
                    connect(
                        effectTitleView.id,
                        ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.BOTTOM
                    )
                    with(effectTitleView) {
                        // The image margin becomes the title's bottom padding, giving space below
                        // the content like the image margin does in the other positions.
                        setPadding(paddingLeft, paddingTop, paddingRight, effectImageViewMargin)
                    }
                    // Applies when the title is GONE, for example after isTitleVisible is set to
                    // false, so the image then keeps the image margin instead of the label margin.
                    setGoneMargin(effectImageView.id, ConstraintSet.BOTTOM, effectImageViewMargin)
                }
            }
            // Only the image is anchored, to the parent's bottom with the image margin, since the
            // title stays hidden.
            LabelPosition.NONE -> {
                constraintSet.connect(
                    effectImageView.id,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM,
                    effectImageViewMargin
                )
            }
        }
        constraintSet.applyTo(this)
    }

    enum class LabelPosition(val id: Int) {
        ON_PREVIEW(0), BELOW_PREVIEW(1), NONE(2);

        companion object {
            fun getFromId(id: Int): LabelPosition {
                // first throws NoSuchElementException when no entry has the given id.
                return values().first { it.id == id }
            }
        }
    }
}
