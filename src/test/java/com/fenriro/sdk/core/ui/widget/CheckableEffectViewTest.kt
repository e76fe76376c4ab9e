/*
 * Robolectric tests for CheckableEffectView. A checked effect followed by animateScale ends at a
 * scale of 1.2 once the main looper has run 300 ms. Assigning a new effect puts the scale back to
 * 1.0 at once. Setting isTitleVisible to true on a freshly built view is ignored.
 */
package com.fenriro.sdk.core.ui.widget

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.fenriro.sdk.core.effects.CheckableEffect
import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CheckableEffectViewTest {

    /**
     * The theme is set before setup() runs the activity's lifecycle, so views built in this
     * activity resolve their attributes against Theme_CoreUi.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(R.style.Theme_CoreUi) }.setup().get()

    @Test
    fun checkedEffectScalesUpAndANewEffectSnapsBack() {
        val view = CheckableEffectView(activity).also { activity.setContentView(it) }

        view.effect = CheckableEffect(Effect("Echo", 1), checked = true)
        view.animateScale()
        // Runs the main looper forward 300 ms so the scale animation started by animateScale can
        // finish before scaleX is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals("Echo", view.findViewById<TextView>(R.id.effectTitleView).text.toString())
        assertEquals(1.2f, view.scaleX, 0.001f)

        view.effect = CheckableEffect(Effect("Robot", 2))
        // No looper time passes before this check, so assigning the new effect must reset the
        // scale immediately rather than animate it back.
        assertEquals(1.0f, view.scaleX, 0.001f)
    }

    @Test
    fun titleStaysHiddenWithoutALabelPosition() {
        val view = CheckableEffectView(activity)

        view.isTitleVisible = true

        assertFalse(view.isTitleVisible)
    }
}
