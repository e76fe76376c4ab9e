/*
 * Robolectric tests of EditorSearchView, driven through its inner EditText and cancel button found
 * by id. A text listener set with a 300 ms delay gets only the last of two quick edits. The cancel
 * button shows only while there is text, and clearing with it reports an empty query. Input is cut
 * at 50 characters, only IME_ACTION_DONE reaches the done listener, and a deactivated view refuses
 * input and focus. JUnit builds a new instance for each test, so each test gets its own activity,
 * view and looper shadow.
 */
package com.fenriro.sdk.core.ui.widget

import android.os.Looper
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.fenriro.sdk.core.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EditorSearchViewTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(R.style.Theme_CoreUi) }.setup().get()
    /**
     * Set as the content view so the search view is attached to the activity's window before any
     * test touches it.
     */
    private val searchView = EditorSearchView(activity).also { activity.setContentView(it) }
    private val field = searchView.findViewById<EditText>(R.id.editorSearchTextView)
    private val cancel = searchView.findViewById<TextView>(R.id.editorSearchCancelButton)
    /**
     * Tests advance this shadow by hand to fire the delayed text callbacks.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun typedQueryIsReportedAfterTheDelayAndCancelClearsIt() {
        val queries = mutableListOf<String>()
        searchView.setTextListener(300L) { queries += it }
        assertFalse(cancel.isVisible)

        // Both edits fall inside one 300 ms window, so only the final text, cat, is expected to be
        // reported.
        field.setText("ca")
        field.setText("cat")
        looper.idleFor(Duration.ofMillis(300))
        assertEquals(listOf("cat"), queries)
        assertTrue(cancel.isVisible)

        // Clicking cancel empties the field; after another 300 ms the listener gets the empty
        // string as a second query and the button hides again.
        cancel.performClick()
        looper.idleFor(Duration.ofMillis(300))
        assertEquals(listOf("cat", ""), queries)
        assertEquals("", searchView.text)
        assertFalse(cancel.isVisible)
    }

    @Test
    fun queryIsCutToTheMaxLength() {
        // Sets 60 characters straight into the field; text must then hold 50, so the length cap
        // applies to text set in code, not only to keystrokes.
        field.setText("a".repeat(60))

        assertEquals(50, searchView.text.length)
    }

    @Test
    fun onlyTheDoneActionReachesTheListener() {
        var done = 0
        searchView.setOnDoneActionListener { done++; true }

        // The search action comes first and must be ignored; only the done action raises the count
        // to 1.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)

        assertEquals(1, done)
    }

    @Test
    fun deactivatedViewTakesNoInput() {
        // Turning activation off is expected to set the field's input type to TYPE_NULL and make
        // the whole view unfocusable.
        searchView.isActivated = false

        assertEquals(InputType.TYPE_NULL, field.inputType)
        assertFalse(searchView.isFocusable)
    }
}
