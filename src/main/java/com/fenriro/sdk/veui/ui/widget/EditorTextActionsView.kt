/*
 * Builds a row of text-editing buttons from an inflated layout, reads its icons from XML
 * attributes, and turns taps into Callback calls. A tap on fill flips isTextFillBackground and a
 * tap on align steps currentTextAlignment. Each of these changes, like setting either property
 * from code, redraws the two stateful icons through invalidateState. The color, typeface and done
 * buttons only notify the callback. Construction order matters: binding is inflated in its
 * initializer before init runs, and the icon arrays are filled before initView, because
 * invalidateState reads both.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.fenriro.sdk.core.ext.intValue
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.databinding.ViewTextEditorActionsBinding
import com.fenriro.sdk.veui.ui.TextOnVideoAlignment

class EditorTextActionsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    ConstraintLayout(context, attrs, defStyle) {

    /**
     * Inflated with this as parent, so the layout's views are added to this view during
     * construction.
     */
    val binding: ViewTextEditorActionsBinding =
        ViewTextEditorActionsBinding.inflate(LayoutInflater.from(context), this)

    private val textFillIconsResourceArray: IntArray
    private val textAlignIconsResourceArray: IntArray
    private val iconColor: Int
    private val iconTypeface: Int
    private val isDoneButtonVisible: Boolean

    fun setSupportsAppearanceParams(supportsAppearanceParams: Boolean) {
        // GONE rather than INVISIBLE, so the hidden group gives up its layout space.
        binding.editorTextAppearanceParamsGroup.visibility =
            if (supportsAppearanceParams) View.VISIBLE else View.GONE
    }

    /**
     * When null, taps still change state and icons; only the notification is skipped.
     */
    var actionCallback: Callback? = null

    /**
     * The initial value is stored in the field directly and does not run the setter, so the first
     * icon refresh comes from initView.
     */
    var isTextFillBackground: Boolean = false
        set(value) {
            field = value
            invalidateState()
        }
    var currentTextAlignment = TextOnVideoAlignment.DEFAULT
        set(value) {
            field = value
            invalidateState()
        }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.EditorTextActionsView)
        val fillOn = a.getResourceId(R.styleable.EditorTextActionsView_icon_fill_background_on, R.drawable.ic_default)
        val fillOff = a.getResourceId(R.styleable.EditorTextActionsView_icon_fill_background_off, R.drawable.ic_default)
        // Indexed by isTextFillBackground: off first, on second
        textFillIconsResourceArray = intArrayOf(fillOff, fillOn)

        val alignCenter = a.getResourceId(R.styleable.EditorTextActionsView_text_align_center, R.drawable.ic_default)
        val alignStart = a.getResourceId(R.styleable.EditorTextActionsView_text_align_start, R.drawable.ic_default)
        val alignEnd = a.getResourceId(R.styleable.EditorTextActionsView_text_align_end, R.drawable.ic_default)
        // Position must match TextOnVideoAlignment.index, which invalidateState uses directly:
        // start at 0, center at 1, end at 2; an index outside 0..2 throws.
        textAlignIconsResourceArray = intArrayOf(alignStart, alignCenter, alignEnd)

        iconColor = a.getResourceId(R.styleable.EditorTextActionsView_icon_edit_color, R.drawable.ic_default)
        iconTypeface = a.getResourceId(R.styleable.EditorTextActionsView_icon_edit_font, R.drawable.ic_default)

        isDoneButtonVisible = a.getBoolean(R.styleable.EditorTextActionsView_is_done_button_visible, true)
        // Recycled only after every attribute has been read; the TypedArray must not be used
        // afterwards.
        a.recycle()

        initView()
    }

    private fun initView() {
        binding.editorTextDoneBtn.visibility = if (isDoneButtonVisible) View.VISIBLE else View.GONE
        binding.editorTextTypefaceBtn.apply {
            setImageResource(iconTypeface)
            setOneFirePerIntervalClickListener { actionCallback?.onTypefaceClicked() }
        }
        binding.editorTextColorBtn.apply {
            setImageResource(iconColor)
            setOneFirePerIntervalClickListener { actionCallback?.onColorClicked() }
        }
        binding.editorTextDoneBtn.apply {
            setOneFirePerIntervalClickListener { actionCallback?.onDoneClicked() }
        }
        binding.editorTextAlignBtn.apply {
            setOneFirePerIntervalClickListener {
                // Setting the property already runs invalidateState through its setter.
                // onAlignmentChanged carries no value, so receivers read currentTextAlignment.
                currentTextAlignment = currentTextAlignment.next()
                actionCallback?.onAlignmentChanged()
                invalidateState()
            }
        }
        binding.editorTextFillBtn.setOneFirePerIntervalClickListener {
            isTextFillBackground = !isTextFillBackground
            // The callback receives the new value, for example false right after fill is turned
            // off.
            actionCallback?.onFillTypeChanged(isTextFillBackground)
            invalidateState()
        }
        invalidateState()
    }

    private fun invalidateState() {
        binding.editorTextFillBtn.setImageResource(textFillIconsResourceArray[isTextFillBackground.intValue()])
        binding.editorTextAlignBtn.setImageResource(textAlignIconsResourceArray[currentTextAlignment.index])
    }


    interface Callback {
        fun onColorClicked()
        fun onTypefaceClicked()
        fun onAlignmentChanged()
        fun onFillTypeChanged(isFillBackground: Boolean)
        fun onDoneClicked()
    }
}
