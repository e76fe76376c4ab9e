package com.fenriro.sdk.core.ext

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import java.util.WeakHashMap

/** The watcher that [afterTextChangedByUser] set on each view, muted while code sets the text. */
private val userTextWatchers = WeakHashMap<TextView, UserTextWatcher>()

private class UserTextWatcher(private val action: (String) -> Unit) : TextWatcher {
    var muted = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        if (!muted) action(s?.toString().orEmpty())
    }
}

/**
 * Calls [action] with the text after each change that the user makes. A later call replaces the
 * action, so a view bound again keeps one watcher.
 */
fun TextView.afterTextChangedByUser(action: (String) -> Unit) {
    userTextWatchers.remove(this)?.let(::removeTextChangedListener)
    val watcher = UserTextWatcher(action)
    addTextChangedListener(watcher)
    userTextWatchers[this] = watcher
}

/** Sets the text without calling the action of [afterTextChangedByUser]. */
fun TextView.setTextWithoutTriggeringTextWatcher(text: CharSequence?) {
    val watcher = userTextWatchers[this]
    watcher?.muted = true
    setText(text)
    watcher?.muted = false
}

/** Takes Paste out of the text selection and insertion menus of [editText]. */
fun disablePasteItem(editText: EditText) {
    val callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean = true

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            menu?.removeItem(android.R.id.paste)
            return true
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false

        override fun onDestroyActionMode(mode: ActionMode?) = Unit
    }
    editText.customSelectionActionModeCallback = callback
    editText.customInsertionActionModeCallback = callback
}

fun hideKeyboard(context: Context, view: View) {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(view.windowToken, 0)
}
