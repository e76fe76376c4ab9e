/*
 * Checks several view extensions: one-click-per-interval listeners, snackbars, the fragment
 * replace, add and remove helpers, and adding system window insets to margins. The click listeners
 * are timed by the main looper's clock. idleFor runs queued work and also moves that clock, which
 * is what the click intervals are measured against.
 */
package com.fenriro.sdk.core.ui.ext

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.fenriro.sdk.core.ui.ClickInterval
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
class CoreViewExTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(R.style.Theme_CoreUi) }.setup().get()
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun oneClickPerIntervalIsPassedOn() {
        val view = View(activity)
        var clicks = 0
        // No interval is given; the test below shows it behaves as ClickInterval.NORMAL.
        view.setOneFirePerIntervalClickListener { clicks++ }

        view.performClick()
        // The second click arrives at the same instant and is dropped.
        view.performClick()
        assertEquals(1, clicks)

        // One millisecond short of the interval still drops the click. At exactly the interval the
        // next one passes, unlike ActionPerIntervalHandler, which needs one millisecond more.
        looper.idleFor(Duration.ofMillis(ClickInterval.NORMAL.milliseconds - 1))
        view.performClick()
        assertEquals(1, clicks)

        looper.idleFor(Duration.ofMillis(1))
        view.performClick()
        assertEquals(2, clicks)
    }

    @Test
    fun shortIntervalPassesTheNextClickSooner() {
        val view = View(activity)
        var clicks = 0
        // SHORT is passed instead of the default.
        view.setOneFirePerIntervalClickListener(ClickInterval.SHORT) { clicks++ }

        view.performClick()
        looper.idleFor(Duration.ofMillis(ClickInterval.SHORT.milliseconds))
        // At exactly SHORT the second click passes.
        view.performClick()

        assertEquals(2, clicks)
    }

    @Test
    fun snackbarShowsItsText() {
        val content = activity.findViewById<FrameLayout>(android.R.id.content)

        content.showSnackbar("Draft saved")
        // The snackbar is shown through the looper, so the looper is idled before the text is
        // looked up.
        looper.idle()

        // Looks the text up by Material's own snackbar_text id.
        val text = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("Draft saved", text.text.toString())
    }

    @Test
    fun replaceKeepsTheOldFragmentOnTheBackStackAndAddKeepsBoth() {
        val fm = activity.supportFragmentManager
        val first = Fragment()
        val second = Fragment()

        fm.replaceFragment(first, "first", android.R.id.content, addToBackStack = true)
        fm.executePendingTransactions()
        fm.replaceFragment(second, "second", android.R.id.content, addToBackStack = true)
        fm.executePendingTransactions()

        // Replace removes the first fragment, and the back stack entry is named by the tag.
        assertFalse(first.isAdded)
        assertTrue(second.isAdded)
        assertEquals("second", fm.getBackStackEntryAt(fm.backStackEntryCount - 1).name)
        // Popping the back stack brings the first fragment back.
        assertTrue(fm.popBackStackImmediate())
        assertTrue(first.isAdded)

        // Adding keeps the existing fragment, so both are present, in the order they were added.
        fm.addFragment(second, "second", android.R.id.content, true)
        fm.executePendingTransactions()
        assertEquals(listOf(first, second), fm.fragments)

        // Removal runs at once, with no pending transactions to execute.
        fm.removeAllFragmentsImmediate()
        assertTrue(fm.fragments.isEmpty())
    }

    @Test
    fun systemWindowMarginsAddToTheCurrentTopMargin() {
        val view = View(activity).apply {
            // The view starts with an 8 px top margin.
            layoutParams = FrameLayout.LayoutParams(10, 10).apply { topMargin = 8 }
        }
        val insets = android.view.WindowInsets.Builder()
            .setSystemWindowInsets(android.graphics.Insets.of(0, 24, 0, 0)).build()

        // 8 + 24 = 32 through the sequence form.
        sequenceOf(view).addSystemWindowMargins(insets)
        assertEquals(32, (view.layoutParams as FrameLayout.LayoutParams).topMargin)
        // The view form adds another 24 to the current margin, 32 + 24 = 56, so repeated calls
        // keep adding.
        view.addSystemWindowMargins(insets)
        assertEquals(56, (view.layoutParams as FrameLayout.LayoutParams).topMargin)
    }
}
