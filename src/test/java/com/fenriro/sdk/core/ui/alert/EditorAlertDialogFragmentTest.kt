/*
 * Checks EditorAlertDialogFragment built through its Builder: texts landing in their views, button
 * callbacks, hidden optional views and the required title. show sets the title and builds the
 * dialog. It assigns both callbacks before showing, then commits the transaction so requireView
 * works at once.
 */
package com.fenriro.sdk.core.ui.alert

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.fenriro.sdk.core.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditorAlertDialogFragmentTest {

    private val fm = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(R.style.Theme_CoreUi) }.setup().get().supportFragmentManager

    /**
     * Both callbacks default to doing nothing.
     */
    private fun show(builder: EditorAlertDialogFragment.Builder, positive: () -> Unit = {}, negative: () -> Unit = {}) =
        builder.setTitleData(AlertDialogTitleData("Reset all?")).build().apply {
            doOnPositive = positive
            doOnNegative = negative
            show(fm, EditorAlertDialogFragment.TAG)
            fm.executePendingTransactions()
        }

    /**
     * Finds a view in the dialog by id, as a TextView.
     */
    private fun EditorAlertDialogFragment.text(id: Int) = requireView().findViewById<TextView>(id)

    @Test
    fun showsTextsAndButtonsCallTheirBlocks() {
        val calls = mutableListOf<String>()
        val builder = EditorAlertDialogFragment.Builder()
            .setDescription("All changes are lost")
            .setPositiveButtonText("Reset")
            .setNegativeButtonText("Cancel")
        val dialog = show(builder, positive = { calls += "positive" }, negative = { calls += "negative" })

        assertEquals("Reset all?", dialog.text(R.id.alertTitleText).text.toString())
        assertEquals("All changes are lost", dialog.text(R.id.alertDescriptionText).text.toString())
        assertEquals("Reset", dialog.text(R.id.alertPositiveButton).text.toString())
        assertEquals("Cancel", dialog.text(R.id.alertNegativeButton).text.toString())

        dialog.text(R.id.alertNegativeButton).performClick()
        // Dismissal is queued, so the looper is idled before isAdded is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("negative"), calls)
        assertFalse(dialog.isAdded)

        // The same builder makes a second dialog with the same texts; its negative block is the
        // no-op default.
        val second = show(builder, positive = { calls += "positive" })
        second.text(R.id.alertPositiveButton).performClick()
        // The positive click reaches its block without idling the looper.
        assertEquals(listOf("negative", "positive"), calls)
    }

    @Test
    fun noNegativeTextAndNoDescriptionHideTheirViews() {
        // Only the title and the positive text are set.
        val dialog = show(EditorAlertDialogFragment.Builder().setPositiveButtonText("OK"))

        assertEquals(View.GONE, dialog.text(R.id.alertNegativeButton).visibility)
        assertEquals(View.GONE, dialog.text(R.id.alertDescriptionText).visibility)
        // Hidden views do not stop the dialog from showing.
        assertTrue(dialog.requireDialog().isShowing)
    }

    @Test(expected = IllegalStateException::class)
    fun buildWithoutTitleFails() {
        // The Builder is given no title, so build must throw IllegalStateException.
        EditorAlertDialogFragment.Builder().build()
    }
}
