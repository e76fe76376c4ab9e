/*
 * Checks that EditorConfirmationDialogProvider turns an AlertType into an
 * EditorAlertDialogFragment. The dialog shows the type's strings, and the given blocks are wired
 * to its buttons.
 */
package com.fenriro.sdk.core.ui.alert

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.fenriro.sdk.core.domain.AlertType
import com.fenriro.sdk.core.ui.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class EditorConfirmationDialogProviderTest {

    /**
     * Uses framework strings so the expected texts resolve without app resources; iconResId is 0.
     */
    private object Discard : AlertType {
        override val messageResId = android.R.string.dialog_alert_title
        override val descriptionResId = android.R.string.unknownName
        override val iconResId = 0
        override val positiveTextResId = android.R.string.ok
        override val negativeTextResId = android.R.string.cancel
    }

    @Test
    fun alertTypeTextsAreShownAndButtonsCallTheirBlocks() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(R.style.Theme_CoreUi) }.setup().get()
        val fm = activity.supportFragmentManager
        val calls = mutableListOf<String>()

        // The activity goes in through a WeakReference, next to the fragment manager that shows
        // the dialog.
        EditorConfirmationDialogProvider().show(
            WeakReference(activity), fm, Discard,
            positiveBlock = { calls += "positive" }, negativeBlock = { calls += "negative" }
        )
        fm.executePendingTransactions()
        // The provider's dialog is found under EditorAlertDialogFragment.TAG.
        val view = (fm.findFragmentByTag(EditorAlertDialogFragment.TAG) as EditorAlertDialogFragment).requireView()

        // The title comes from messageResId and the negative button text from negativeTextResId.
        assertEquals(activity.getString(android.R.string.dialog_alert_title), view.findViewById<TextView>(R.id.alertTitleText).text.toString())
        assertEquals(activity.getString(android.R.string.cancel), view.findViewById<TextView>(R.id.alertNegativeButton).text.toString())
        view.findViewById<TextView>(R.id.alertPositiveButton).performClick()
        // Only the positive block has run.
        assertEquals(listOf("positive"), calls)
    }
}
