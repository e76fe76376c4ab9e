/*
 * Checks that views wired to one ActionPerIntervalHandler share a single throttle, measured on
 * Robolectric's system clock.
 */
package com.fenriro.sdk.core.domain

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ActionHandlerTest {

    @Test
    fun viewsSharingAHandlerLetOneClickThroughPerInterval() {
        val handler = ActionPerIntervalHandler(intervalMs = 500)
        val first = View(RuntimeEnvironment.getApplication())
        val second = View(RuntimeEnvironment.getApplication())
        var runs = 0
        first.handleOneActionPerInterval(handler) { runs++ }
        second.handleOneActionPerInterval(handler) { runs++ }

        // The second view's click lands in the same interval as the first, so the shared handler
        // drops it.
        first.performClick()
        second.performClick()
        assertEquals(1, runs)

        // At exactly 500 ms the interval has not passed yet; one more millisecond lets the next
        // click through, from either view.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        first.performClick()
        assertEquals(1, runs)

        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        second.performClick()
        assertEquals(2, runs)
    }
}
