package com.fenriro.sdk.veui.ui.widget

import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.fenriro.sdk.veui.ui.LimitTextWatcher

/**
 * Keeps the question within [limit] lines and tells the question view whether it has text.
 * editText must be an AppCompatEditText.
 */
internal class QuestionLimitedTextWatcher(
    private val questionView: QuestionView,
    editText: View,
    limit: Int
) : LimitTextWatcher(editText as AppCompatEditText, limit) {

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        super.onTextChanged(s, start, before, count)
        questionView.sendViewReadyCallback(!s.isNullOrEmpty())
    }
}
