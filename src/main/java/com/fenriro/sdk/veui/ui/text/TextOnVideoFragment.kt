/*
 * Lets the user edit a text effect on the video, renders the text into a bitmap and reports it
 * through an OnTextEffectChangeHandler, taken from the parent fragment or the host context. When
 * previousEffect is set, the view is filled from its appearance params and its font is reselected
 * once the fonts arrive from the shared EditorViewModel. Otherwise a new effect is added.
 * processText builds a bitmap at four times the on-screen text size and then reports the effect as
 * added, changed or removed. getResultBitmap must run before the add callback reads textScale,
 * because getResultBitmap is where textScale is written.
 */
package com.fenriro.sdk.veui.ui.text

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.os.Bundle
import android.text.InputFilter
import android.text.Layout
import android.text.TextPaint
import android.util.Log
import android.view.View
import android.widget.EditText

import androidx.core.content.ContextCompat

import com.fenriro.sdk.core.ui.ext.nonNull
import com.fenriro.sdk.core.utils.multipleTextAsBitmap
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import com.fenriro.sdk.veui.ui.OnTextEffectChangeHandler
import com.fenriro.sdk.veui.ui.TextOnVideoAlignment
import com.fenriro.sdk.veui.ui.editor.EditorViewModel
import com.fenriro.sdk.veui.ui.widget.AutoSizeEditText
import com.fenriro.sdk.veui.ui.widget.EditorTextActionsView

import kotlin.jvm.JvmStatic
import kotlin.math.min

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class TextOnVideoFragment : AbstractTextFragment() {

    private val editorViewModelDelegate = sharedViewModel<EditorViewModel>()
    private val editorViewModel: EditorViewModel
        get() = editorViewModelDelegate.value

    /**
     * Null while detached or when no host implements the callback, so every callback call is
     * skipped in those cases.
     */
    private var textChangeHandler: OnTextEffectChangeHandler? = null

    /**
     * When set, the fragment edits this existing effect instead of creating a new one.
     */
    var previousEffect: ObjectEffect.TextEffect? = null
    /**
     * Written by getResultBitmap as requested size divided by capped size, so it is 1 unless the
     * text size passed the cap.
     */
    var textScale: Float = 1.0F

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is checked before the host context, so a parent that implements the
        // interface wins.
        textChangeHandler = when {
            parentFragment is OnTextEffectChangeHandler -> parentFragment as OnTextEffectChangeHandler
            this.context is OnTextEffectChangeHandler -> this.context as OnTextEffectChangeHandler
            else -> {
                if (this.context == null) {
                    Log.wtf(this::class.java.simpleName, "Fragment not attached to host")
                } else {
                    Log.wtf(this::class.java.simpleName, "Can not get OnTextEffectChangeHandler callback")
                }
                null
            }
        }
    }

    override fun onDone() {
        closeTextFragment()
        textChangeHandler?.onTextEditorDone()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView adds the length filter before initTextParams restores previous text.
        initView()
        editorViewModel.loadTextFonts()
        initTextParams()
        invalidateState()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observes with viewLifecycleOwner, which only exists after the view is created.
        observeData()
    }

    override fun onDetach() {
        super.onDetach()
        textChangeHandler = null
    }

    override fun processText() {
        val prevEffect = previousEffect
        val newTextAppearance = createNewTextAppearanceParams()
        // Empty text removes the edited effect; with no previous effect nothing is reported.
        if (newTextAppearance.text.isEmpty()) {
            if (prevEffect != null) {
                textChangeHandler?.onTextEditorEffectRemoved(prevEffect)
            }
            return
        }

        // The text size, padding and radius are all multiplied by TEXT_BITMAP_SCALE_FACTOR, so the
        // bitmap is drawn at four times screen size.
        val resultBitmap = getResultBitmap(
            requireView().findViewById<AutoSizeEditText>(R.id.editorTextInputText),
            requireView().findViewById<AutoSizeEditText>(R.id.editorTextInputText).textSize * TEXT_BITMAP_SCALE_FACTOR,
            textBackgroundPadding * TEXT_BITMAP_SCALE_FACTOR,
            getTextBackgroundRadius(requireView().findViewById<AutoSizeEditText>(R.id.editorTextInputText)) * TEXT_BITMAP_SCALE_FACTOR,
        )
        if (prevEffect != null) {
            val coordinatesParams = prevEffect.coordinatesParams
            val widthDiff = resultBitmap.width - coordinatesParams.width
            val heightDiff = resultBitmap.height - coordinatesParams.height
            // Shifting by half the size change keeps the centre fixed, e.g. old width 100 at x 50,
            // new width 140 gives x 30, centre still 100.
            val x: Float = coordinatesParams.x - widthDiff / 2f
            val y = coordinatesParams.y - heightDiff / 2f
            var scale = coordinatesParams.scale

            // Re-scale prevEffect if need
            val maxWidth = editorViewModel.preferredVideoSize.width * 0.8f
            if (x < 0f && resultBitmap.width.toFloat() != 0f && scale != 0f && resultBitmap.width.toFloat() > maxWidth) {
                // This works out to scale = maxWidth / bitmap width, e.g. video width 1080 gives
                // maxWidth 864, and a bitmap width of 1728 gives scale 0.5. The zero checks keep
                // the division defined.
                scale *= maxWidth * 1f / (scale * resultBitmap.width)
            }

            textChangeHandler?.onTextEditorEffectChanged(
                prevEffect.copy(
                    coordinatesParams = coordinatesParams.copy(
                        x = x,
                        y = y,
                        width = resultBitmap.width.toFloat(),
                        height = resultBitmap.height.toFloat(),
                        scale = scale
                    ),
                    appearanceParams = newTextAppearance,
                    bitmap = resultBitmap
                )
            )
        } else {
            textChangeHandler?.onTextEditorEffectAdded(
                bitmap = resultBitmap,
                appearanceParams = newTextAppearance,
                defaultScale = 1f * textScale * BASE_SCALE
            )
        }
    }

    private fun initView() {
        val maxTextOnVideoSymbols = editorViewModel.editorConfig.textOnVideoMaxSymbols
        // A value of -1 means no length limit; += keeps any filters already on the field.
        if (maxTextOnVideoSymbols != -1) {
            requireView().findViewById<AutoSizeEditText>(R.id.editorTextInputText).apply {
                filters += InputFilter.LengthFilter(maxTextOnVideoSymbols)
            }
        }
    }

    private fun initTextParams() {
        // Does nothing for a new effect, leaving the defaults from AbstractTextFragment.
        previousEffect?.appearanceParams?.let { params ->
            requireView().findViewById<AutoSizeEditText>(R.id.editorTextInputText).apply {
                setText(params.text)
                setSelection(params.text.length)
            }
            requireView().findViewById<EditorTextActionsView>(R.id.editorTextActionsView).currentTextAlignment =
                TextOnVideoAlignment.findByIndex(params.alignmentType)
            currentForegroundTextColorRes = params.foregroundColorRes
            currentBackgroundTextColorRes = params.backgroundColorRes
            requireView().findViewById<EditorTextActionsView>(R.id.editorTextActionsView).isTextFillBackground =
                params.isTextFillBackground
        }
    }

    private fun observeData() {
        editorViewModel.textFontsData.nonNull().observe(viewLifecycleOwner) { list ->
            typefaceAdapter.submitList(list) {
                if (list.isNotEmpty()) {
                    val prevFontName = previousEffect?.appearanceParams?.textFontName ?: ""
                    // A stored font name takes priority and is matched ignoring case, falling back
                    // to the first font. Without a name the stored index is clamped into range.
                    if (prevFontName.isNotEmpty()) {
                        val selected = list.firstOrNull {
                            it.name.contentEquals(prevFontName, true)
                        }
                        applySelectedTypeface(selected ?: list[0])
                    } else {
                        val typefaceIndex = previousEffect?.appearanceParams?.typefaceIndex ?: 0
                        applySelectedTypeface(list[typefaceIndex.coerceIn(0..list.lastIndex)])
                    }
                }
            }
        }
    }

    override fun getSupportsAppearanceParams(): Boolean {
        return true
    }

    private fun createNewTextAppearanceParams(): TextOnVideoAppearanceParams {
        // Snapshots the current input, alignment, colors and selected font. The type is always
        // marked as a non-caption effect.
        return TextOnVideoAppearanceParams(
            text = getText(),
            alignmentType = requireView().findViewById<EditorTextActionsView>(R.id.editorTextActionsView).currentTextAlignment.index,
            foregroundColorRes = currentForegroundTextColorRes,
            backgroundColorRes = currentBackgroundTextColorRes,
            typefaceIndex = typefaceAdapter.checkedTypefaceIndex,
            isTextFillBackground = requireView().findViewById<EditorTextActionsView>(R.id.editorTextActionsView).isTextFillBackground,
            textFontName = typefaceAdapter.currentFontName,
            isCaptionEffect = false
        )
    }

    private fun getResultBitmap(
        editText: EditText,
        textSize: Float,
        textBackgroundPadding: Float,
        textBackgroundRadius: Float
    ): Bitmap {
        val lines = mutableListOf<String>()

        // Lines are taken as laid out on screen, so soft-wrapped text becomes separate bitmap
        // lines, with newline characters stripped.
        val layout: Layout = editText.layout
        for (i in 0 until editText.lineCount) {
            val start = layout.getLineStart(i)
            val end = layout.getLineEnd(i)
            editText.text?.subSequence(start, end)?.toString()?.replace("\n", "")?.let {
                lines.add(it)
            }
        }

        // Caps the drawing size at MAXIMUM_TEXT_SIZE, and textScale records how much was lost so
        // the effect can be scaled back up.
        val realTextSize: Float = min(textSize, MAXIMUM_TEXT_SIZE)
        textScale = textSize / realTextSize

        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = realTextSize
            color = requireView().findViewById<AutoSizeEditText>(R.id.editorTextInputText).currentTextColor
            typeface = requireView().findViewById<AutoSizeEditText>(R.id.editorTextInputText).typeface
        }

        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(requireContext(), currentBackgroundTextColorRes)
        }

        return lines.multipleTextAsBitmap(
            textPaint = textPaint,
            backgroundPaint = backgroundPaint,
            isTextFillBackground = requireView().findViewById<EditorTextActionsView>(R.id.editorTextActionsView).isTextFillBackground,
            gravity = requireView().findViewById<EditorTextActionsView>(R.id.editorTextActionsView).currentTextAlignment.value,
            padding = textBackgroundPadding / textScale,
            radius = textBackgroundRadius / textScale
        )
    }

    companion object {
        const val TAG = "TextOnVideoFragment"

        /**
         * Multiplied by textScale to give a new effect's default scale.
         */
        private const val BASE_SCALE = 0.25f

        private const val TEXT_BITMAP_SCALE_FACTOR = 4f

        // Upper bound for the text size used to draw the text bitmap
        private const val MAXIMUM_TEXT_SIZE: Float = 256.0f

        @JvmStatic
        fun newInstance() = TextOnVideoFragment()
    }
}
