/*
 * Checks that AndroidVibrationManager drives the device's default vibrator, and leaves it alone
 * when the device reports none. Both tests read the shadow of the default vibrator that the
 * context hands out.
 */
package com.fenriro.sdk.core.domain

import android.content.Context
import android.os.Vibrator
import android.os.VibratorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidVibrationManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val vibrator: Vibrator = context.getSystemService(VibratorManager::class.java).defaultVibrator

    @Test
    fun vibratesOnceForTheGivenDuration() {
        shadowOf(vibrator).setHasVibrator(true)
        AndroidVibrationManager(context).vibrate(25)
        assertTrue(shadowOf(vibrator).isVibrating)
        // The requested 25 ms reaches the vibrator unchanged.
        assertEquals(25, shadowOf(vibrator).milliseconds)
    }

    @Test
    fun deviceWithoutVibratorIsLeftAlone() {
        // With no vibrator reported, vibrate must not start anything.
        shadowOf(vibrator).setHasVibrator(false)
        AndroidVibrationManager(context).vibrate(25)
        assertFalse(shadowOf(vibrator).isVibrating)
    }
}
