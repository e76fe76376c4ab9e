package com.fenriro.sdk.veui.ui

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import kotlin.math.min

/**
 * Keeps the text of [editText] within [linesLimit] lines: a change that makes it longer is
 * undone, the cursor back where it was. Subclasses add their own reaction in onTextChanged.
 */
open class LimitTextWatcher(
    private val editText: AppCompatEditText,
    private val linesLimit: Int = DEFAULT_LINES_LIMIT
) : TextWatcher {

    private var previousText = ""
    private var previousSelection = 0

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        previousText = s?.toString().orEmpty()
        previousSelection = editText.selectionStart
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        if (editText.layout != null && editText.lineCount > linesLimit) {
            editText.removeTextChangedListener(this)
            editText.setText(previousText)
            editText.setSelection(min(previousSelection.coerceAtLeast(0), previousText.length))
            editText.addTextChangedListener(this)
        }
    }

    companion object {
        const val DEFAULT_LINES_LIMIT = 1
    }
}
