/*
 * A caption styling toolbar whose buttons open typeface and color pickers, cycle the text
 * alignment and toggle the fill background, reporting each action through Callback. Icons are read
 * once from styled attributes in init, and the fill and alignment icons are kept in lookup arrays.
 * The two state properties redraw their button icons through invalidateState whenever they are
 * set, whether from outside or by a click.
 */
package com.fenriro.android.sdk.ve.timeline.captions

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.databinding.CaptionsStyleActionViewBinding
import com.fenriro.sdk.core.ext.intValue
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.veui.ui.TextOnVideoAlignment

class CaptionsStyleActionView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    /**
     * Initialized with this view as parent before init runs, because Kotlin runs property
     * initializers and init blocks in declaration order, and initView needs it.
     */
    val binding = CaptionsStyleActionViewBinding.inflate(LayoutInflater.from(context), this)

    /**
     * Holds the off icon first and the on icon second, and is indexed by the intValue of
     * isTextFillBackground in invalidateState.
     */
    private val textFillIconsResourceArray: IntArray
    /**
     * Holds the start, center and end icons in that order, and is indexed by the alignment's
     * index.
     */
    private val textAlignIconsResourceArray: IntArray
    private val iconColor: Int
    private val iconTypeface: Int

    var actionCallback: Callback? = null

    /**
     * The initial value is stored without running the setter, so invalidateState first runs from
     * initView, after the icon arrays are filled.
     */
    var isTextFillBackground: Boolean = false
        set(value) {
            field = value
            invalidateState()
        }

    var currentTextAlignment: TextOnVideoAlignment = TextOnVideoAlignment.DEFAULT
        set(value) {
            field = value
            invalidateState()
        }

    init {
        // Each attribute falls back to ic_default when it is unset, and the TypedArray is recycled
        // only after every read.
        context.obtainStyledAttributes(attr, R.styleable.CaptionsStyleActionView).apply {
            val textFillOnIcon = getResourceId(
                R.styleable.CaptionsStyleActionView_icon_fill_background_on,
                R.drawable.ic_default
            )
            val textFillOffIcon = getResourceId(
                R.styleable.CaptionsStyleActionView_icon_fill_background_off,
                R.drawable.ic_default
            )
            textFillIconsResourceArray = intArrayOf(textFillOffIcon, textFillOnIcon)

            val textLeftAlign = getResourceId(
                R.styleable.CaptionsStyleActionView_text_align_start,
                R.drawable.ic_default
            )
            val textCenterAlign = getResourceId(
                R.styleable.CaptionsStyleActionView_text_align_center,
                R.drawable.ic_default
            )
            val textRightAlign = getResourceId(
                R.styleable.CaptionsStyleActionView_text_align_end,
                R.drawable.ic_default
            )
            textAlignIconsResourceArray = intArrayOf(textLeftAlign, textCenterAlign, textRightAlign)

            iconColor = getResourceId(
                R.styleable.CaptionsStyleActionView_icon_edit_color,
                R.drawable.ic_default
            )
            iconTypeface = getResourceId(
                R.styleable.CaptionsStyleActionView_icon_edit_font,
                R.drawable.ic_default
            )
            recycle()
        }
        initView()
    }

    /**
     * Hides or shows every view that the appearance-params group references, and GONE also frees
     * their layout space.
     */
    fun setSupportsAppearanceParams(supportsAppearanceParams: Boolean) {
        binding.editorTextAppearanceParamsGroup.visibility =
            if (supportsAppearanceParams) View.VISIBLE else View.GONE
    }

    private fun initView() {
        with(binding) {
            editorTextTypefaceBtn.apply {
                setImageResource(iconTypeface)
                setOneFirePerIntervalClickListener { actionCallback?.onTypefaceClicked() }
            }

            editorTextColorBtn.apply {
                setImageResource(iconColor)
                setOneFirePerIntervalClickListener { actionCallback?.onColorClicked() }
            }

            editorTextAlignBtn.setOneFirePerIntervalClickListener {
                // The state is updated before the callback runs. Because onAlignmentChanged takes
                // no argument, a listener has to read currentTextAlignment to learn the new value.
                currentTextAlignment = currentTextAlignment.next()
                actionCallback?.onAlignmentChanged()
                invalidateState()
            }

            editorTextFillBtn.setOneFirePerIntervalClickListener {
                // Unlike the alignment callback, this one is passed the new fill flag directly.
                isTextFillBackground = !isTextFillBackground
                actionCallback?.onFillTypeChanged(isTextFillBackground)
                invalidateState()
            }

            invalidateState()
        }
    }

    private fun invalidateState() {
        with(binding) {
            editorTextFillBtn.setImageResource(textFillIconsResourceArray[isTextFillBackground.intValue()])
            editorTextAlignBtn.setImageResource(textAlignIconsResourceArray[currentTextAlignment.index])
        }
    }

    /**
     * The host implements this. Each method is called from a click listener set with
     * setOneFirePerIntervalClickListener, after the alignment or fill state has already changed.
     */
    interface Callback {
        fun onColorClicked()
        fun onTypefaceClicked()
        fun onFillTypeChanged(isFillBackground: Boolean)
        fun onAlignmentChanged()
    }
}
