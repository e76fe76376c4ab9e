/*
 * Checks DurationFormatter's clock text from milliseconds: partial seconds are dropped (999 ms
 * gives 0:00), hours appear only from one hour up (3 723 000 ms is 1 h 2 min 3 s), and negative
 * input gives 0:00.
 */
package com.fenriro.sdk.core.data

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

class DurationFormatterTest {

    private val formatter = DurationFormatter()

    @Test
    fun formatsWholeSecondsAsClockText() {
        assertEquals("0:00", formatter.format(999))
        assertEquals("0:59", formatter.format(59_999))
        assertEquals("1:01", formatter.format(61_000))
        assertEquals("1:02:03", formatter.format(3_723_000, Locale.US))
        assertEquals("0:00", formatter.format(-5_000))
    }
}
