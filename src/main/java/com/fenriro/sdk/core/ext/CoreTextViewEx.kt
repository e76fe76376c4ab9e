package com.fenriro.sdk.core.ext

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

/**
 * Reports the text once it has stayed unchanged for delayMs: a change within the delay restarts
 * the wait, so typing "cat" quickly reports "cat" once.
 */
fun TextView.setDelayedTextListener(delayMs: Long, listener: (String) -> Unit) {
    var pending: Runnable? = null
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            pending?.let { removeCallbacks(it) }
            val text = s?.toString().orEmpty()
            pending = Runnable { listener(text) }.also { postDelayed(it, delayMs) }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    })
}
