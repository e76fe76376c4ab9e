/*
 * Extends LimitTextWatcher for a quiz field, which must be an AppCompatEditText or construction
 * throws. Each text change makes QuizView resend its readiness.
 */
package com.fenriro.sdk.veui.ui.widget

import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.fenriro.sdk.veui.ui.LimitTextWatcher

class QuizLimitedTextWatcher(
    private val quizView: QuizView,
    editText: View,
    limit: Int
) : LimitTextWatcher(editText as AppCompatEditText, limit) {

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        super.onTextChanged(s, start, before, count)
        quizView.sendViewReadyCallback()
    }
}
