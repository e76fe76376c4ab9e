/*
 * Checks how speed effects convert between source time and timeline time. getSpeedPosition
 * shortens a rapid span and stretches a slow-motion span, and getNormalPosition converts the other
 * way. With a start argument, both measure a stretch that begins at that point instead of at zero.
 * A licence is granted before each test and cleared after it.
 */
package com.fenriro.sdk.ve.ext

import com.fenriro.sdk.effects.ve.speed.RapidEffectDrawable
import com.fenriro.sdk.effects.ve.speed.SlowMotionEffectDrawable
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeedPositionTest {

    @Before
    fun grant() = LicenseTestHelper.grant()

    @After
    fun reset() = LicenseTestHelper.reset()

    private fun rapid(fromMs: Int, toMs: Int) =
        SpeedTimedEffect(RapidEffectDrawable(), TimeBundle(0, fromMs), fromMs, TimeBundle(0, toMs), toMs)

    @Test
    fun speedEffectsShortenAndStretchTheTimeline() {
        val effects = Effects().apply { put(listOf(rapid(1000, 3000))) }
        // 1000 ms before, 2000 ms played in 1000, 1000 ms after.
        assertEquals(3000L, effects.speedStack.getSpeedPosition(4000))
        // Up to the effect's start at 1000, no time is saved.
        assertEquals(1000L, effects.speedStack.getSpeedPosition(1000))
        // 1000 ms from 1500 lie inside the effect; from 2500, 500 inside (250) and 500 after it.
        assertEquals(500L, effects.speedStack.getSpeedPosition(1000, 1500))
        assertEquals(750L, effects.speedStack.getSpeedPosition(1000, 2500))
        // Back again: 1000 ms of timeline from 1000 play 2000 ms of video; from 2500, 500 at 2x (250) and 750 after.
        assertEquals(2000L, getNormalPosition(effects.speedStack, 1000, 1000))
        assertEquals(1250L, getNormalPosition(effects.speedStack, 1000, 2500))
    }

    @Test
    fun unfinishedSlowMotionRunsToTheEnd() {
        val slow = SpeedTimedEffect(SlowMotionEffectDrawable(), TimeBundle(0, 2000), 2000)
        // A slow-motion effect with no end runs from 2000 onwards. The 1000 ms after 2000 take
        // 2000, so 3000 maps to 4000, which is half speed.
        assertEquals(4000L, listOf(slow).getSpeedPosition(3000))
        // With no effects, the position is returned unchanged.
        assertEquals(2500L, emptyList<SpeedTimedEffect>().getSpeedPosition(2500))
    }
}
