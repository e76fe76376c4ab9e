/*
 * Checks that RangeDurationHelper turns a list of trimmed ranges into per-window start and end
 * positions in microseconds. It also checks that a position inside one window maps onto the whole
 * timeline by adding the played lengths of the windows before it. The ranges are set through
 * videoRanges before any query.
 */
package com.fenriro.sdk.playback.internal.avplayer

import android.net.Uri
import com.fenriro.sdk.core.domain.VideoSourceType
import org.robolectric.RuntimeEnvironment
import com.fenriro.sdk.ve.domain.VideoRecordRange
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RangeDurationHelperTest {

    private fun range(fromMs: Long, toMs: Long) =
        VideoRecordRange(
            durationMs = 10_000, speed = 1f, sourceUri = Uri.parse("file:///v.mp4"),
            playFromMs = fromMs, playToMs = toMs, type = VideoSourceType.GALLERY, pipApplied = false
        )

    @Test
    fun rangesPlayTheirPartOfTheSourceOneAfterAnother() {
        val helper = RangeDurationHelper(RuntimeEnvironment.getApplication())
        helper.videoRanges = listOf(range(2000, 5000), range(0, 4000))

        // The range 2000..5000 ms gives Position(2_000_000, 5_000_000), so each trim bound is
        // multiplied by 1000.
        assertEquals(RangeDurationHelper.Position(2_000_000, 5_000_000), helper.getPosition(0))
        // The second range, 0..4000, plays 4000 ms of its source.
        assertEquals(4000L, helper.getPosition(1).durationMs)
        assertEquals(500L, helper.getTotalPositionFromWindowPositionMs(0, 500))
        // Window 0 plays 5000 − 2000 = 3000 ms, so 500 ms into window 1 is 3000 + 500 = 3500 on
        // the whole timeline.
        assertEquals(3500L, helper.getTotalPositionFromWindowPositionMs(1, 500))
    }
}
