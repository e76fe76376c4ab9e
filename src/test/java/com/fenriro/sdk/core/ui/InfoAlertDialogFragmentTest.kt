/*
 * Checks the InfoAlertDialogFragment that showInfoAlertDialog shows: its texts, its allow button
 * and the back key. block1 belongs to the allow button and block2 to back; calls records which one
 * ran.
 */
package com.fenriro.sdk.core.ui

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.fenriro.sdk.core.ui.ext.showInfoAlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InfoAlertDialogFragmentTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(R.style.Theme_CoreUi) }.setup().get()
    private val calls = mutableListOf<String>()

    private fun showDialog(): InfoAlertDialogFragment {
        val fm = activity.supportFragmentManager
        fm.showInfoAlertDialog("Allow access to the gallery", "Allow", block1 = { calls += "allow" }, block2 = { calls += "back" })
        // The show is committed first so that the fragment can be found by its tag.
        fm.executePendingTransactions()
        return fm.findFragmentByTag(InfoAlertDialogFragment.TAG) as InfoAlertDialogFragment
    }

    @Test
    fun showsMessageAndAllowRunsItsBlockThenDismisses() {
        val dialog = showDialog()
        val view = dialog.requireView()
        assertEquals("Allow access to the gallery", view.findViewById<TextView>(R.id.alertDescriptionText).text.toString())
        assertEquals("Allow", view.findViewById<TextView>(R.id.allowButton).text.toString())

        view.findViewById<TextView>(R.id.allowButton).performClick()
        // Dismissal is queued, so the looper is idled before isAdded is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("allow"), calls)
        // Allow runs its block and then removes the fragment.
        assertFalse(dialog.isAdded)
    }

    @Test
    fun backRunsTheBackBlockAndKeepsTheDialog() {
        val dialog = showDialog()

        // Back runs block2, but the dialog stays open.
        dialog.requireDialog().onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("back"), calls)
        assertTrue(dialog.requireDialog().isShowing)
    }
}
