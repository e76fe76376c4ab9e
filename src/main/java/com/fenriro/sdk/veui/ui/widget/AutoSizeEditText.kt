/*
 * Grows or shrinks the font of an editable field so its text fits a pixel height, choosing from a
 * list of sp sizes read from a styled attribute. Each size maps to how many lines fit in
 * maxTextHeight at that size. The map is filled when maxTextHeight is set and rebuilt when the
 * typeface changes. Every text change runs recalculateText, which either picks a new size by
 * measuring with StaticLayout or, when already at the smallest size and overfull, restores the
 * text saved before the edit. The ignoreChanging flag keeps that restore from being measured or
 * saved as a new previous text.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.text.Editable
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText
import com.fenriro.sdk.core.ext.disablePasteItem
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.ext.getLayoutAlignment
import com.fenriro.sdk.veui.ext.setTextSizePx
import java.util.SortedMap

class AutoSizeEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyle) {

    companion object {
        private const val HEIGHT_NOT_DEFINED = -1

        private const val TEXT_FONT_STEP_FOR_SMALL_SIZE = 0.05f
        private const val SMALLEST_SIZE_TEXT_FONT = 0.1f
    }

    var onTextSizeChanged: () -> Unit = {}
    var onKeyboardClose: () -> Unit = {}

    /**
     * Available height in pixels for the text; until it is set, sizes have no line capacity and
     * resizeText does nothing.
     */
    var maxTextHeight: Int = HEIGHT_NOT_DEFINED
        set(value) {
            // Setting -1 is ignored, so the height cannot be cleared once set; an unchanged value
            // skips the remeasure.
            if (field == value || value == HEIGHT_NOT_DEFINED) {
                return
            }
            field = value
            textSizeToAvailableLines = calculateLinesForTextSizes(value)
            recalculateText()
        }
    /**
     * Ascending map from font size in pixels to the whole lines that fit in maxTextHeight at that
     * size, or -1 before a height is known; firstKey is the smallest size.
     */
    private var textSizeToAvailableLines: SortedMap<Float, Int> = sortedMapOf()

    private val transformationPaint = TextPaint()
    private var previousText = ""
    /**
     * Set by deleteLastChanges so the text change it causes is neither remeasured nor stored in
     * previousText; onTextChanged clears it again.
     */
    private var ignoreChanging: Boolean = false

    init {
        context.obtainStyledAttributes(attrs, R.styleable.AutoSizeEditText).apply {
            // With no range attribute the id is -1, getIntArray throws NotFoundException, and the
            // map stays empty, which turns off all resizing.
            val arrayId = getResourceId(R.styleable.AutoSizeEditText_text_size_range, -1)
            try {
                textSizeToAvailableLines = resources
                    .getIntArray(arrayId)
                    .map { value ->
                        val fontSize = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_SP,
                            value.toFloat(),
                            resources.displayMetrics
                        )
                        Pair(fontSize, HEIGHT_NOT_DEFINED)
                    }
                    .toMap()
                    .toSortedMap()
            } catch (ex: Resources.NotFoundException) {
                Log.w("AutoSizeText", ex)
                textSizeToAvailableLines = sortedMapOf()
            }
            recycle()
        }

        addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                if (!ignoreChanging) {
                    recalculateText()
                }
                ignoreChanging = false
            }

            override fun afterTextChanged(s: Editable?) = Unit

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
                if (!ignoreChanging) {
                    // Snapshot of the text before each user edit, used by deleteLastChanges to
                    // undo an edit that overflows.
                    previousText = text.toString()
                }
            }
        })
        disablePasteItem(this)
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // Consumes the back key release and reports it through onKeyboardClose instead of passing
        // the key on.
        if (event != null && event.keyCode == KeyEvent.KEYCODE_BACK
            && event.action == KeyEvent.ACTION_UP
        ) {
            onKeyboardClose()
            return true
        }
        return super.onKeyPreIme(keyCode, event)
    }

    override fun setTypeface(tf: Typeface?) {
        super.setTypeface(tf)
        // Line capacity depends on font metrics, so a new typeface needs the map rebuilt and the
        // text refit.
        if (textSizeToAvailableLines != null && maxTextHeight != HEIGHT_NOT_DEFINED) {
            textSizeToAvailableLines = calculateLinesForTextSizes(maxTextHeight)
            recalculateText()
        }
    }

    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        onTextSizeChanged()
    }

    //region remeasure text
    private fun recalculateText() {
        text?.also { text ->
            if (textSizeToAvailableLines.isEmpty()) {
                return
            }
            // At the smallest size there are three cases: fewer lines than capacity means a larger
            // size may fit, more lines means the last edit cannot fit at any listed size and is
            // undone, and exactly full leaves the text as it is.
            if (textSize == textSizeToAvailableLines.firstKey()) {
                if (textSizeToAvailableLines.containsKey(textSize) &&
                    lineCount < textSizeToAvailableLines.getValue(textSize)
                ) {

                    // if our small text size, but can be bigger - resize it
                    resizeText(text)
                } else if (textSizeToAvailableLines.containsKey(textSize) &&
                    lineCount > textSizeToAvailableLines.getValue(textSize)

                ) {
                    deleteLastChanges()
                }
            } else {
                resizeText(text)
            }
        }
    }

    private fun resizeText(textToResize: CharSequence) {
        if (maxTextHeight == HEIGHT_NOT_DEFINED || textSizeToAvailableLines.isEmpty()) {
            return
        }
        val size = findBestSize(textToResize)
        if (size != null) {
            setTextSizePx(size)
        } else {
            setTextSizePx(textSizeToAvailableLines.firstKey())
            post {
                recalculateText()
            }
        }
    }

    private fun findBestSize(text: CharSequence): Float? {
        //try to find std available size
        for ((size, lineCount) in textSizeToAvailableLines.entries.reversed()) {
            val lines = calculateLineCount(text, size)
            if (lines <= lineCount) {
                return size
            }
        }

        // When no listed size fits, steps down from the largest size by 0.05px, now requiring
        // strictly fewer lines than capacity, and stops at 0.1px.
        var currentSize = textSizeToAvailableLines.lastKey()
        //try to fit text by reduce a text size by 0.05f until it fit into the view bounds
        while (currentSize >= SMALLEST_SIZE_TEXT_FONT) {
            val lines = calculateLineCount(text, currentSize)
            if (lines < calculateMaxLines(maxTextHeight, currentSize)) {
                return currentSize
            } else {
                currentSize -= TEXT_FONT_STEP_FOR_SMALL_SIZE
            }
        }
        return SMALLEST_SIZE_TEXT_FONT
    }

    private fun calculateLinesForTextSizes(availableHeight: Int): SortedMap<Float, Int> {
        return textSizeToAvailableLines.mapValues { (size, _) -> calculateMaxLines(availableHeight, size) }.toSortedMap()
    }

    /**
     * Capacity is height divided by line height, rounded down to a whole line. For example,
     * 630px / (60px × 1.0 + 0) = 10.5, which gives 10.
     */
    private fun calculateMaxLines(availableHeight: Int, textSize: Float): Int {
        // The view's paint is copied into a separate paint so measuring at other sizes leaves the
        // displayed paint unchanged.
        transformationPaint.set(paint)
        transformationPaint.textSize = textSize
        return (availableHeight.toDouble() / (
                transformationPaint.getFontMetricsInt(transformationPaint.fontMetricsInt) * lineSpacingMultiplier + lineSpacingExtra
                )
                ).toInt()
    }

    private fun calculateLineCount(
        text: CharSequence,
        suggestedTextSize: Float
    ): Int {
        transformationPaint.set(paint)
        transformationPaint.textSize = suggestedTextSize

        // Padding is subtracted so lines are measured against the content width.
        val availableWidth = if (width == resources.displayMetrics.widthPixels) {
            width - paddingStart - paddingEnd
        } else {
            (width - paddingStart - paddingEnd).coerceAtLeast(0)
        }

        // The layout uses the view's own spacing, alignment, break, hyphenation, padding and
        // ellipsize settings so its line count matches what the field would show at that size.
        val builder = StaticLayout.Builder.obtain(text, 0, text.length, transformationPaint, availableWidth)
            .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
            .setAlignment(getLayoutAlignment(this))
            .setBreakStrategy(breakStrategy)
            .setHyphenationFrequency(hyphenationFrequency)
            .setIncludePad(includeFontPadding)
            .setEllipsize(ellipsize)

        val layout = builder.build()

        return layout.lineCount
    }
    //end region

    private fun deleteLastChanges() {
        // Restores the text from before the edit and puts the caret one position before the old
        // selection end, clamped to the restored text. Example: typing d at the end of abc gives
        // selection end 4, so abc is restored with the caret at 3.
        with(selectionEnd) {
            ignoreChanging = true
            setText(previousText)
            setSelection((this - 1).coerceIn(0, previousText.length))
        }
    }

    /**
     * Deletes the text beyond the line limit of the first text size
     */
    private fun deleteExtraLines() {
        text?.also { editable ->
            val maxLines = textSizeToAvailableLines.getValue(textSizeToAvailableLines.firstKey())
            val lastLineNumber = lineCount - 1

            val extraLinesStart = layout.getLineStart(maxLines)
            val actualStart = if (((editable.getOrNull(extraLinesStart - 1)) == '\n')) extraLinesStart - 1 else extraLinesStart

            val actualEnd = layout.getLineEnd(lastLineNumber)

            editable.delete(actualStart, actualEnd)
        }

    }

}
