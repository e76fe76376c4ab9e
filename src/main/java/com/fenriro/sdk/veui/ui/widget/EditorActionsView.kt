/*
 * Lays out the video editor's action buttons. Init inflates the button layout, reads a pair of
 * off/on icon resources for each button from XML attributes, places a guideline from the outer
 * button style's icon width, and aligns the icon container by that style's description position.
 * After that, callers drive the view through two groups of setters. The *Applied setters swap a
 * button's icon between its off and on drawable and copy the flag into isActivated. The
 * setSupports* setters show a button or remove it from the layout.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.Gravity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.fenriro.sdk.core.ext.intValue
import com.fenriro.sdk.core.ui.ext.getDimensionFromOuterStyle
import com.fenriro.sdk.core.ui.ext.getIntFromOuterStyle
import com.fenriro.sdk.core.ui.ext.layoutInflater
import com.fenriro.sdk.core.ui.widget.TitledImageView
import com.fenriro.sdk.veui.R
import kotlinx.android.synthetic.main.view_editor_actions.view.*

class EditorActionsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    // Each icon array holds two drawable ids, the off icon at index 0 and the on icon at index 1.
    // The matching setter reads it with applied.intValue() as the index.
    private val visualEffectStateIcons: IntArray
    private val colorEffectStateIcons: IntArray
    private val timeEffectStateIcons: IntArray
    private val musicStateIcons: IntArray
    private val textStateIcons: IntArray
    private val captionStateIcons: IntArray
    private val stickerStateIcons: IntArray
    private val maskEffectsStateIcons: IntArray
    private val interactionsStateIcons: IntArray
    private val blurEffectsStateIcons: IntArray

    init {
        // Inflating first attaches the child views that the rest of init refers to, such as
        // guidelineLeft and iconsContainer.
        context.layoutInflater.inflate(R.layout.view_editor_actions, this)

        // Every read from this TypedArray happens inside the apply block, before recycle() at its
        // end.
        context.obtainStyledAttributes(attrs, R.styleable.EditorActionsView).apply {
            colorEffectStateIcons = intArrayOf(
                getIconOrDefault(R.styleable.EditorActionsView_editor_act_icon_color_effect_off),
                getIconOrDefault(R.styleable.EditorActionsView_editor_act_icon_color_effect_on)
            )

            visualEffectStateIcons = intArrayOf(
                getIconOrDefault(R.styleable.EditorActionsView_editor_act_icon_visual_effect_off),
                getIconOrDefault(R.styleable.EditorActionsView_editor_act_icon_visual_effect_on)
            )

            timeEffectStateIcons = intArrayOf(
                getIconOrDefault(R.styleable.EditorActionsView_editor_act_icon_time_effect_off),
                getIconOrDefault(R.styleable.EditorActionsView_editor_act_icon_time_effect_on)
            )

            musicStateIcons = intArrayOf(
                getIconOrDefault(R.styleable.EditorActionsView_editor_act_icon_music_effect_off),
                getIconOrDefault(R.styleable.EditorActionsView_editor_act_icon_music_effect_on)
            )

            textStateIcons = intArrayOf(
                getIconOrDefault(R.styleable.EditorActionsView_editor_act_icon_text_off),
                getIconOrDefault(R.styleable.EditorActionsView_editor_act_icon_text_on)
            )

            // Caption icons come from fixed drawables, so unlike the other buttons no XML
            // attribute can override them.
            captionStateIcons = intArrayOf(
                R.drawable.ic_captions_off,
                R.drawable.ic_captions_on
            )

            stickerStateIcons = intArrayOf(
                getIconOrDefault(R.styleable.EditorActionsView_editor_act_icon_sticker_off),
                getIconOrDefault(R.styleable.EditorActionsView_editor_act_icon_sticker_on)
            )

            interactionsStateIcons = intArrayOf(
                getIconOrDefault(R.styleable.EditorActionsView_editor_act_icon_interactions_off),
                getIconOrDefault(R.styleable.EditorActionsView_editor_act_icon_interactions_on)
            )

            maskEffectsStateIcons = intArrayOf(
                getIconOrDefault(R.styleable.EditorActionsView_editor_act_icon_masks_off),
                getIconOrDefault(R.styleable.EditorActionsView_editor_act_icon_masks_on)
            )

            blurEffectsStateIcons = intArrayOf(
                getIconOrDefault(R.styleable.EditorActionsView_editor_act_icon_blur_off),
                getIconOrDefault(R.styleable.EditorActionsView_editor_act_icon_blur_on)
            )

            // Icon width comes from the editorActionButtonStyle theme style rather than from this
            // view's own attributes, and falls back to the action_icon_size dimension.
            val iconWidth = context.getDimensionFromOuterStyle(
                R.attr.editorActionButtonStyle,
                R.attr.iconWidth,
                context.resources.getDimensionPixelSize(R.dimen.action_icon_size)
            )
            val iconMarginStart = context.resources
                .getDimensionPixelSize(R.dimen.editor_action_icon_start_margin)
            // The guideline begins at the start margin plus half the icon width, which is the
            // icon's centre line when the icon starts at that margin. With a 16 px margin and a 48
            // px icon it begins at 16 + 48 / 2 = 40 px, and integer division drops half a pixel
            // for odd widths.
            guidelineLeft.setGuidelineBegin(iconMarginStart + iconWidth / 2)

            // If the style attribute is unset, the value falls back to NONE, which alignIcons
            // treats like every position other than BOTTOM.
            val descriptionPosition = context.getIntFromOuterStyle(
                R.attr.editorActionButtonStyle,
                R.attr.descriptionPosition,
                TitledImageView.DescriptionPosition.NONE.id
            )
            alignIcons(TitledImageView.DescriptionPosition.getFromId(descriptionPosition))

            recycle()
        }
    }


    // Clones the current layout's constraints into a ConstraintSet and applies them back, so only
    // the iconsContainer links named here change and all others are kept.
    private fun alignIcons(descriptionPosition: TitledImageView.DescriptionPosition) {
        when (descriptionPosition) {
            // With the description below the icon, tying both start and end to the zero-width
            // guideline centres the container on it, and CENTER gravity centres its children as
            // well.
            TitledImageView.DescriptionPosition.BOTTOM -> {
                iconsContainer.gravity = Gravity.CENTER
                ConstraintSet().run {
                    clone(this@EditorActionsView)
                    connect(iconsContainer.id, ConstraintSet.END, guidelineLeft.id, ConstraintSet.END)
                    connect(iconsContainer.id, ConstraintSet.START, guidelineLeft.id, ConstraintSet.START)
                    applyTo(this@EditorActionsView)
                }
            }
            else -> {
                // Any other position pins only the container's start to the guideline and
                // left-aligns its contents.
                iconsContainer.gravity = Gravity.START
                ConstraintSet().run {
                    clone(this@EditorActionsView)
                    connect(iconsContainer.id, ConstraintSet.START, guidelineLeft.id, ConstraintSet.START)
                    applyTo(this@EditorActionsView)
                }
            }
        }
    }

    // Sets the image and the activated state together so the two never disagree; every *Applied
    // setter below follows the same pattern.
    fun setColorEffectsApplied(applied: Boolean) {
        editorLutsEffectsBtn.setImageResource(colorEffectStateIcons[applied.intValue()])
        editorLutsEffectsBtn.isActivated = applied
    }

    fun setVisualEffectsApplied(applied: Boolean) {
        editorVisualEffectsBtn.setImageResource(visualEffectStateIcons[applied.intValue()])
        editorVisualEffectsBtn.isActivated = applied
    }

    fun setMaskEffectsApplied(applied: Boolean) {
        editorMaskEffectsBtn.setImageResource(maskEffectsStateIcons[applied.intValue()])
        editorMaskEffectsBtn.isActivated = applied
    }

    fun setTimeEffectsApplied(applied: Boolean) {
        editorTimeEffectsBtn.setImageResource(timeEffectStateIcons[applied.intValue()])
        editorTimeEffectsBtn.isActivated = applied
    }

    fun setMusicApplied(applied: Boolean) {
        editorMusicBtn.setImageResource(musicStateIcons[applied.intValue()])
        editorMusicBtn.isActivated = applied
    }

    fun setTextApplied(applied: Boolean) {
        editorTextBtn.setImageResource(textStateIcons[applied.intValue()])
        editorTextBtn.isActivated = applied
    }

    // captionStateIcons ignore style attributes, but the same off/on index rule applies.
    fun setCaptionsApplied(applied: Boolean) {
        editorCaptionsBtn.setImageResource(captionStateIcons[applied.intValue()])
        editorCaptionsBtn.isActivated = applied
    }

    fun setStickerApplied(applied: Boolean) {
        editorStickersBtn.setImageResource(stickerStateIcons[applied.intValue()])
        editorStickersBtn.isActivated = applied
    }

    fun setInteractionEffectApplied(applied: Boolean) {
        editorInteractionsBtn.setImageResource(interactionsStateIcons[applied.intValue()])
        editorInteractionsBtn.isActivated = applied
    }

    fun setBlurEffectsApplied(applied: Boolean) {
        editorBlurEffectsBtn.setImageResource(blurEffectsStateIcons[applied.intValue()])
        editorBlurEffectsBtn.isActivated = applied
    }

    // show/hide buttons
    fun setSupportsTimeEffects(enabled: Boolean) {
        // GONE, unlike INVISIBLE, gives up the button's layout space.
        editorTimeEffectsBtn.visibility = if (enabled) VISIBLE else GONE
    }

    fun setSupportsVisualEffects(enabled: Boolean) {
        editorVisualEffectsBtn.visibility = if (enabled) VISIBLE else GONE
    }

    fun setSupportsMaskEffects(enabled: Boolean) {
        editorMaskEffectsBtn.visibility = if (enabled) VISIBLE else GONE
    }

    fun setSupportsMusicMixer(enabled: Boolean) {
        editorMusicBtn.visibility = if (enabled) VISIBLE else GONE
    }

    fun setSupportsCaptions(enabled: Boolean) {
        editorCaptionsBtn.visibility = if (enabled) VISIBLE else GONE
    }

    fun setSupportsColorEffects(enabled: Boolean) {
        editorLutsEffectsBtn.visibility = if (enabled) VISIBLE else GONE
    }

    fun setSupportsInteractions(enabled: Boolean) {
        editorInteractionsBtn.visibility = if (enabled) VISIBLE else GONE
    }

    fun setSupportsStickers(enabled: Boolean) {
        editorStickersBtn.visibility = if (enabled) VISIBLE else GONE
    }

    fun setSupportsTextOnVideo(enabled: Boolean) {
        editorTextBtn.visibility = if (enabled) VISIBLE else GONE
    }

    fun setSupportsBlurEffects(enabled: Boolean) {
        editorBlurEffectsBtn.visibility = if (enabled) VISIBLE else GONE
    }

    // The config button has no Applied setter or icon array, so only its visibility is controlled
    // here.
    fun setSupportsConfigView(enabled: Boolean) {
        editorViewConfigBtn.visibility = if (enabled) VISIBLE else GONE
    }

    // TypedArray.getResourceId returns the default when the attribute is not set, so a missing
    // icon shows ic_default instead of failing.
    private fun TypedArray.getIconOrDefault(iconIndex: Int): Int {
        return getResourceId(iconIndex, R.drawable.ic_default)
    }
}
