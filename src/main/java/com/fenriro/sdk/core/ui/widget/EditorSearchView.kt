/*
 * Combines a text field and a cancel button into a search bar. Its icon, hint, background, tint,
 * hint color, cancel label, cursor and maximum query length come from XML attributes. Typing shows
 * the cancel button whenever the field holds text, and the button clears the text through the text
 * property, which hides the button again. Focus listeners, delayed text callbacks and the Done
 * action are all routed to the inner field. A custom context menu offers paste when the clipboard
 * holds text, and setActivated switches the field between editable and non-focusable.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.content.ClipboardManager
import android.content.res.ColorStateList
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.Menu
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.fenriro.sdk.core.ext.setDelayedTextListener
import com.fenriro.sdk.core.ui.R
import com.fenriro.sdk.core.ui.ext.withTextAppearance
import kotlinx.android.synthetic.main.view_editor_search.view.*

class EditorSearchView @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    companion object {
        private const val MAX_SEARCH_LIMIT = 50
    }

    // Read once from attributes in init and shared by the length filter and the paste truncation.
    private var maxQueryLength = MAX_SEARCH_LIMIT

    init {
        inflate(context, R.layout.view_editor_search, this)

        val attributesArray = context.obtainStyledAttributes(attr, R.styleable.EditorSearchView)
        val searchIconId =
            attributesArray.getResourceId(R.styleable.EditorSearchView_editor_search_icon, 0)
        // An id of 0, used when the icon attribute is absent, leaves no start drawable.
        editorSearchTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(searchIconId, 0, 0, 0)

        val hintText = attributesArray.getString(R.styleable.EditorSearchView_editor_search_hint)
            ?: ""
        editorSearchTextView.hint = hintText

        val backgroundDrawableRes =
            attributesArray.getResourceId(R.styleable.EditorSearchView_editor_search_background, 0)
        // With no background attribute the id is 0, which removes the field's background.
        editorSearchTextView.setBackgroundResource(backgroundDrawableRes)

        // Checked with hasValue so that the 0 fallback color is never applied as a tint when the
        // attribute is missing.
        if (attributesArray.hasValue(R.styleable.EditorSearchView_editor_search_background_tint)) {
            val backgroundTintColor =
                attributesArray.getColor(R.styleable.EditorSearchView_editor_search_background_tint, 0)
            editorSearchTextView.backgroundTintList = ColorStateList.valueOf(backgroundTintColor)
        }

        val hintColor = attributesArray.getColorStateList(R.styleable.EditorSearchView_editor_search_hint_color)
        editorSearchTextView.setHintTextColor(hintColor)

        val cancelText = attributesArray.getString(R.styleable.EditorSearchView_editor_search_cancel_text)
            ?: ""
        editorSearchCancelButton.text = cancelText
        val cancelAppearance = attributesArray.getResourceId(
            R.styleable.EditorSearchView_editor_search_cancel_text_appearance,
            R.style.TextWhite17
        )
        // Falls back to TextWhite17 when no appearance is given.
        editorSearchCancelButton.withTextAppearance(cancelAppearance)

        val cursor = attributesArray.getResourceId(R.styleable.EditorSearchView_editor_search_cursor, 0)
        // A value of 0 means no cursor attribute was set, so the platform's default cursor is
        // kept.
        if (cursor != 0) {
            setCursorDrawable(cursor)
        }

        // Defaults to MAX_SEARCH_LIMIT (50). The filter trims both typed and
        // programmatic text to this length.
        maxQueryLength =
            attributesArray.getInteger(R.styleable.EditorSearchView_editor_search_max_query_length, MAX_SEARCH_LIMIT)
        // Assigning the array replaces any input filters the layout set on the field.
        editorSearchTextView.filters = arrayOf(InputFilter.LengthFilter(maxQueryLength))

        attributesArray.recycle()

        editorSearchTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A null or empty text hides the button, so it is visible only while there is
                // something to clear.
                editorSearchCancelButton.isVisible = s?.isNotEmpty() == true
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        editorSearchCancelButton.setOnClickListener {
            // Goes through the text setter, which also moves the cursor and triggers
            // afterTextChanged, and that hides the button.
            text = ""
        }
    }

    // Adds a paste item only when the clipboard's first item coerces to non-empty text; super is
    // not called.
    override fun onCreateContextMenu(menu: ContextMenu?) {
        val clipboardManager =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is read; a missing clip or item gives null, and no menu item is
        // added.
        val clipText = clipboardManager.primaryClip?.getItemAt(0)?.coerceToText(context)
        if (clipText != null && clipText.isNotEmpty() && menu != null) {
            val pasteMenuItem =
                menu.add(
                    Menu.NONE, R.id.menuItemPaste, Menu.NONE,
                    context.getString(R.string.menu_item_paste)
                )
            pasteMenuItem?.setOnMenuItemClickListener {
                val clipTextStr = clipText.toString()
                // Truncating before the setter keeps setSelection(value.length) inside the
                // filtered text; with the default limit of 50, an 80-character clip becomes its
                // first 50 characters.
                text = if (clipTextStr.length > maxQueryLength) {
                    clipTextStr.substring(0 until maxQueryLength)
                } else {
                    clipTextStr
                }
                // Returning true marks the click as handled.
                true
            }
        }
    }

    // Redirects the listener to the inner field, so it fires on focus changes of the text field
    // rather than of this container; the getter below reads it back from the same place.
    override fun setOnFocusChangeListener(l: OnFocusChangeListener?) {
        editorSearchTextView.onFocusChangeListener = l
    }

    override fun getOnFocusChangeListener(): OnFocusChangeListener? {
        return editorSearchTextView.onFocusChangeListener
    }

    // Forwards each value from the field's delayed text listener to the caller, with the delay
    // given in milliseconds.
    fun setTextListener(delayMs: Long, listener: (String) -> Unit) {
        editorSearchTextView.setDelayedTextListener(delayMs) { listener(it) }
    }

    fun setOnDoneActionListener(listener: () -> Boolean) {
        // For Done, the caller's result decides whether the action is consumed; every other action
        // id returns true and is treated as handled without calling the listener.
        editorSearchTextView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) listener() else true
        }
    }

    // A null Editable reads as an empty string.
    var text: String
        get() = editorSearchTextView.text?.toString() ?: ""
        set(value) {
            editorSearchTextView.setText(value)
            // Places the cursor at the end of the new text.
            editorSearchTextView.setSelection(value.length)
        }

    fun setHint(hint: String) {
        editorSearchTextView.hint = hint
    }

    private fun setCursorDrawable(@DrawableRes cursor: Int) {
        // Android 10 (API 29) and later offer setTextCursorDrawable directly. Older versions set
        // the private mCursorDrawableRes field by reflection, and any failure there is swallowed,
        // which leaves the default cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            editorSearchTextView.setTextCursorDrawable(cursor)
        } else {
            try {
                val cursorRes = TextView::class.java
                    .getDeclaredField("mCursorDrawableRes")
                    .apply { isAccessible = true }
                cursorRes.set(editorSearchTextView, cursor)
            } catch (t: Throwable) {
                //reflection exception, ignored
            }
        }
    }

    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        // When deactivated, both this layout and the field lose focusability and the field gets
        // TYPE_NULL input, so it no longer accepts typed text; activating restores plain text
        // input.
        isFocusable = activated
        isFocusableInTouchMode = activated
        editorSearchTextView.isFocusable = activated
        editorSearchTextView.isFocusableInTouchMode = activated
        editorSearchTextView.inputType =
            if (activated) InputType.TYPE_CLASS_TEXT else InputType.TYPE_NULL
    }


}
