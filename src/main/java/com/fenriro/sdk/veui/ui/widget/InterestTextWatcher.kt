/*
 * Links edits in the interest field to InterestView: after the base LimitTextWatcher handling,
 * each change resizes the field, updates the hint, forwards the text as a query and reports
 * readiness only when the text is non-empty.
 */
package com.fenriro.sdk.veui.ui.widget

import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.ui.LimitTextWatcher

internal class InterestTextWatcher(private val interestView: InterestView, editText: View) :
    LimitTextWatcher(editText as AppCompatEditText) {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        super.onTextChanged(s, start, before, count)
        interestView.findViewById<AppCompatEditText>(R.id.interestEditView).applySize(s)
        interestView.updateHint()
        interestView.interestQueryListener?.sendQuery(s?.toString())
        interestView.sendViewReadyCallback(!s.isNullOrEmpty())
    }
}
