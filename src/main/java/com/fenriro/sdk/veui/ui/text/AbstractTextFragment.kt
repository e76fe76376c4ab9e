/*
 * Builds the shared screen for typing text over a video, with panels for text color, typeface,
 * alignment and fill mode. The class keeps the current foreground and background color resources.
 * Color clicks, fill-mode switches and alignment changes all update them and then call
 * invalidateState, which redraws the input and the selected color. Subclasses say whether
 * appearance options are shown and supply processText and onDone. The back press, the
 * keyboard-close event and the done button all lead to onDone. The back and keyboard paths first
 * run processText unless it has already run.
 */
package com.fenriro.sdk.veui.ui.text

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoTypeface
import com.fenriro.sdk.veui.ext.getInputMethodManager
import com.fenriro.sdk.veui.ext.setTextBackgroundColor
import com.fenriro.sdk.veui.ui.AbstractEditEffectFragment
import com.fenriro.sdk.veui.ui.TextOnVideoColorProvider
import com.fenriro.sdk.veui.ui.widget.AutoSizeEditText
import com.fenriro.sdk.veui.ui.widget.EditorTextActionsView
import org.koin.android.ext.android.inject

/**
 * Subclasses must use a view built from fragment_editor_text, since every lookup below expects its
 * ids and calls view!! outside the view lifecycle would throw.
 */
abstract class AbstractTextFragment : AbstractEditEffectFragment() {
    override val layoutId = R.layout.fragment_editor_text

    protected abstract fun getSupportsAppearanceParams(): Boolean

    /**
     * Set once processText has run, so a back press after done does not process the text a second
     * time.
     */
    private var isTextProcessed = false

    /**
     * Falls back to 0f when the fragment has no context; the lazy is unsynchronized and meant for
     * main-thread use only.
     */
    protected val textBackgroundPadding: Float by lazy(LazyThreadSafetyMode.NONE) {
        context?.resources?.getDimension(R.dimen.editor_text_background_padding) ?: 0f
    }

    internal val colorProvider by inject<TextOnVideoColorProvider>()

    /**
     * The click handler treats the picked color as the background in fill mode and derives the
     * foreground from it, and the reverse otherwise, then redraws.
     */
    private val colorAdapter by lazy(LazyThreadSafetyMode.NONE) {
        // The item margin is computed once from the palette size on first use, so it does not
        // follow later screen width changes.
        EditorTextColorAdapter(calculateItemMargin(colorProvider.textColorResourcesList.size)) { colorIndex ->
            if (view!!.findViewById<EditorTextActionsView>(R.id.editorTextActionsView).isTextFillBackground) {
                currentBackgroundTextColorRes = colorIndex
                currentForegroundTextColorRes = colorProvider.findColorResource(colorIndex, false)
            } else {
                currentForegroundTextColorRes = colorIndex
                currentBackgroundTextColorRes = colorProvider.findColorResource(colorIndex, true)
            }
            invalidateState()
        }.apply {
            submitList(colorProvider.textColorResourcesList)
        }
    }

    protected val typefaceAdapter: EditorTextTypefaceAdapter by lazy(LazyThreadSafetyMode.NONE) {
        EditorTextTypefaceAdapter(::applySelectedTypeface)
    }

    private val textActionsCallback = object : EditorTextActionsView.Callback {
        override fun onDoneClicked() {
            onDoneClickInternal()
        }

        override fun onAlignmentChanged() {
            hideBottomEditorActions()
            invalidateState()
        }

        // Swaps roles so the color the user picked stays on the highlighted layer; the other layer
        // gets the color findColorResource derives from it.
        override fun onFillTypeChanged(isFillBackground: Boolean) {
            hideBottomEditorActions()
            if (isFillBackground) {
                currentBackgroundTextColorRes = currentForegroundTextColorRes
                currentForegroundTextColorRes =
                    colorProvider.findColorResource(currentForegroundTextColorRes, false)
            } else {
                currentForegroundTextColorRes = currentBackgroundTextColorRes
                currentBackgroundTextColorRes =
                    colorProvider.findColorResource(currentBackgroundTextColorRes, true)
            }
            invalidateState()
        }

        // Closes the typeface panel first so at most one bottom panel is visible, then toggles the
        // color panel.
        override fun onColorClicked() {
            toggleTypefaceContainer(false)

            val isColorSectionShown =
                view!!.findViewById<LinearLayout>(R.id.editorTextColorParentView).isVisible
            toggleColorContainer(!isColorSectionShown)
        }

        override fun onTypefaceClicked() {
            toggleColorContainer(false)

            val isTypefaceSectionShown = view!!.findViewById<LinearLayout>(R.id.editorTextTypefaceParentView).isVisible
            toggleTypefaceContainer(!isTypefaceSectionShown)
        }
    }

    /**
     * Reads colorProvider while the fragment is being constructed, so it must stay declared after
     * colorProvider or the delegate would not yet be set.
     */
    protected var currentForegroundTextColorRes = colorProvider.defaultForegroundColorResource

    protected var currentBackgroundTextColorRes =
        colorProvider.findColorResource(currentForegroundTextColorRes, true)

    /**
     * Rounds the background corners in proportion to the text size; for example, a 48px text size
     * gives a 12px radius.
     */
    protected fun getTextBackgroundRadius(textView: TextView) = textView.textSize / TEXT_BACKGROUND_RADIUS_COEFFICIENT

    override fun getViewsToApplyInsets(): Sequence<View> = sequenceOf(
            view!!.findViewById<EditorTextActionsView>(R.id.editorTextActionsView)
        )

    /**
     * Caps the input height before layout so the auto-sizing text fits between the actions bar and
     * the bottom barrier.
     */
    override val doBeforeOnGlobalLayout = {
        view!!.findViewById<AutoSizeEditText>(R.id.editorTextInputText).maxTextHeight = calculateMaxEditTextHeight()
    }
    /**
     * Pushes the content up by the keyboard height reported after layout.
     */
    override val doAfterOnGlobalLayout = { imeHeight: Int ->
        updateBottomSpaceHeight(imeHeight)
    }

    /**
     * Registered in onAttach with this fragment as lifecycle owner, so it is removed automatically
     * when the fragment is destroyed.
     */
    private val onBackCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (!isTextProcessed) {
                processTextInternal()
            }
            onDone()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackCallback)
    }

    override fun onStart() {
        super.onStart()
        // Shows the keyboard for the input each time the fragment becomes visible, and onStop
        // hides it again.
        context?.getInputMethodManager()?.showSoftInput(view!!.findViewById<AutoSizeEditText>(R.id.editorTextInputText), 0)
    }

    override fun onStop() {
        super.onStop()
        context?.getInputMethodManager()?.hideSoftInputFromWindow(view!!.findViewById<AutoSizeEditText>(R.id.editorTextInputText).windowToken, 0)
    }

    /**
     * Returns an empty string when the input has no text.
     */
    protected fun getText(): String =
        view!!.findViewById<AutoSizeEditText>(R.id.editorTextInputText).text?.toString().orEmpty()

    /**
     * Runs processText without checking isTextProcessed, then sets the flag through
     * processTextInternal so the back path skips it.
     */
    override fun onDoneClickInternal() {
        processTextInternal()
        onDone()
    }

    protected abstract fun onDone()

    protected abstract fun processText()

    protected fun closeTextFragment() {
        parentFragmentManager.popBackStack()
    }

    private fun initView() = with(view!!) {
        findViewById<EditorTextActionsView>(R.id.editorTextActionsView).apply {
            actionCallback = textActionsCallback
            setSupportsAppearanceParams(this@AbstractTextFragment.getSupportsAppearanceParams())
        }

        findViewById<RecyclerView>(R.id.editorTextColorRecyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = colorAdapter
            // With no item animator, re-binding after a selection change redraws at once without
            // change animations.
            itemAnimator = null
        }

        findViewById<RecyclerView>(R.id.editorTextTypefaceRecyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = typefaceAdapter
            itemAnimator = null
        }

        findViewById<AutoSizeEditText>(R.id.editorTextInputText).apply {
            // Closing the keyboard goes through the back dispatcher, so it reaches onBackCallback
            // and finishes like a back press.
            onKeyboardClose = { activity?.onBackPressed() }
            // The background radius depends on the text size, so the background is rebuilt
            // whenever auto-sizing changes it.
            onTextSizeChanged = {
                setTextBackgroundColor(
                    currentBackgroundTextColorRes,
                    textBackgroundPadding,
                    getTextBackgroundRadius(this)
                )
            }
        }
    }

    /**
     * Also sets the button's activated state and scrolls so the checked typeface is in view when
     * opening.
     */
    private fun toggleTypefaceContainer(isShown: Boolean) {
        with(view!!){
            findViewById<LinearLayout>(R.id.editorTextTypefaceParentView).visibility =
                if (isShown) View.VISIBLE else View.GONE

            findViewById<ImageView>(R.id.editorTextTypefaceBtn).isActivated = isShown
            if (isShown) {
                findViewById<RecyclerView>(R.id.editorTextTypefaceRecyclerView).scrollToPosition(typefaceAdapter.checkedTypefaceIndex)
            }
        }
    }

    private fun toggleColorContainer(isShown: Boolean) {
        with(view!!){
            findViewById<LinearLayout>(R.id.editorTextColorParentView).visibility = if (isShown) View.VISIBLE else View.GONE
            findViewById<ImageView>(R.id.editorTextColorBtn).isActivated = isShown
            if (isShown) {
                findViewById<RecyclerView>(R.id.editorTextColorRecyclerView).scrollToPosition(colorAdapter.checkedColorIndex)
            }
        }
    }

    /**
     * Re-applies alignment, colors and color selection from current state; call it after changing
     * any of them.
     */
    protected fun invalidateState() {
        val text = view!!.findViewById<AutoSizeEditText>(R.id.editorTextInputText)

        // Set horizontal text align
        text.apply {
            // Horizontal bias places the view within its constraints, while gravity aligns the
            // lines inside it.
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                horizontalBias = this@AbstractTextFragment.view!!.findViewById<EditorTextActionsView>(R.id.editorTextActionsView).currentTextAlignment.constraintBias
            }
            gravity = this@AbstractTextFragment.view!!.findViewById<EditorTextActionsView>(R.id.editorTextActionsView).currentTextAlignment.value
        }

        // Set current text color
        text.setTextColor(ContextCompat.getColor(text.context, currentForegroundTextColorRes))

        // Set current text background color
        text.setTextBackgroundColor(currentBackgroundTextColorRes, textBackgroundPadding, getTextBackgroundRadius(text))

        // Select proper text color item in RecyclerView
        colorAdapter.select(
            if (view!!.findViewById<EditorTextActionsView>(R.id.editorTextActionsView).isTextFillBackground) currentBackgroundTextColorRes
            else currentForegroundTextColorRes
        )
    }

    /**
     * Marks the typeface in the adapter and applies it to the input; also the adapter's click
     * handler.
     */
    protected fun applySelectedTypeface(it: TextOnVideoTypeface) {
        typefaceAdapter.select(it)
        view!!.findViewById<AutoSizeEditText>(R.id.editorTextInputText).typeface = it.typeface
    }

    protected fun hideBottomEditorActions() {
        toggleColorContainer(false)
        toggleTypefaceContainer(false)
    }

    /**
     * Reassigning layoutParams is what makes the Space re-measure to the new height.
     */
    private fun updateBottomSpaceHeight(height: Int) {
        view!!.findViewById<Space>(R.id.editorTextKeyboardSpace).apply {
            val layoutParams = layoutParams as ConstraintLayout.LayoutParams
            layoutParams.height = height
            this.layoutParams = layoutParams
        }
    }

    /**
     * Screen height between the bottom of the actions bar plus the input's top margin and the
     * barrier minus the bottom margin. Example: bar at y=100, height 80, top margin 16 gives 196;
     * barrier at y=900 with bottom margin 16 gives 900-16-196 = 688.
     */
    private fun calculateMaxEditTextHeight(): Int {
        val positions = intArrayOf(0, 0)

        view!!.findViewById<EditorTextActionsView>(R.id.editorTextActionsView).getLocationOnScreen(positions)
        var maxTextHeight =
            positions[1] + view!!.findViewById<EditorTextActionsView>(R.id.editorTextActionsView).height + ((view!!.findViewById<AutoSizeEditText>(R.id.editorTextInputText).layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0)

        view!!.findViewById<Barrier>(R.id.bottomBarrier).getLocationOnScreen(positions)
        maxTextHeight =
            positions[1] - ((view!!.findViewById<AutoSizeEditText>(R.id.editorTextInputText).layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0) - maxTextHeight

        return maxTextHeight
    }

    private fun processTextInternal() {
        isTextProcessed = true
        processText()
    }

    /**
     * Expects a non-empty palette, since the else branch divides by itemsCount.
     */
    private fun calculateItemMargin(itemsCount: Int): Int {
        val screenWidth = resources.displayMetrics.widthPixels
        val colorCircleSize =
            resources.getDimensionPixelSize(R.dimen.editor_text_color_item_size)
        val minImageMarginSize =
            resources.getDimensionPixelSize(R.dimen.editor_text_color_min_item_margin)

        val itemSlotSize = colorCircleSize + minImageMarginSize * 2
        // If all items fit, the spare width is shared evenly. For example, a 1080px screen, 10
        // items and a 40px circle give (108-40)/2 = 34px per side.
        if (itemsCount * itemSlotSize > screenWidth) {
            // If they overflow, the margin is widened slightly by the fractional part of items per
            // screen. Example: 40px circle, 8px min margin, slot 56, 1080px screen gives 19.29 per
            // screen, fraction 0.29, ratio 0.79, margin 8+56*0.79/38.57 = 9, so about 18.6 slots
            // fit.
            val colorItemsPerScreen = screenWidth / itemSlotSize.toDouble()
            val colorItemsRoundingError = colorItemsPerScreen % 1
            val roundingShift = 0.5
            val roundingRatio = when {
                colorItemsRoundingError > roundingShift -> colorItemsRoundingError - roundingShift
                colorItemsRoundingError < roundingShift -> colorItemsRoundingError + roundingShift
                else -> return minImageMarginSize
            }
            return (minImageMarginSize + itemSlotSize * roundingRatio / (2 * colorItemsPerScreen)).toInt()
        } else {
            return (screenWidth / itemsCount - colorCircleSize) / 2
        }
    }

    companion object {
        /**
         * Divisor from text size to background corner radius.
         */
        private const val TEXT_BACKGROUND_RADIUS_COEFFICIENT = 4
    }
}
