package com.fenriro.sdk.veui.ui.widget

import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.fenriro.sdk.veui.ui.LimitTextWatcher

/**
 * Keeps a poll answer on one line. editText must be an AppCompatEditText.
 */
internal class PollAnswerTextWatcher(editText: View) : LimitTextWatcher(editText as AppCompatEditText)
