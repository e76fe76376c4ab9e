/*
 * Checks VideoRecordingTimeline's bookkeeping of recorded segments: file durations add up,
 * isPrepared turns true once their total reaches minLengthMs, and removeLast takes segments off
 * from the end. Also checks that CameraSpeed.fromSpeed maps an offered speed to its entry and any
 * other speed to DEFAULT.
 */
package com.fenriro.sdk.cameraui.domain

import com.fenriro.sdk.cameraui.ui.CameraSpeed
import com.fenriro.sdk.cameraui.ui.CameraVideoDetails
import com.fenriro.sdk.core.ui.Speed
import com.fenriro.sdk.test.LicenseTestHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoRecordingTimelineTest {

    @Before fun grant() = LicenseTestHelper.grant()

    @After fun reset() = LicenseTestHelper.reset()

    private fun segment(durationMs: Long, speed: Float = 1f) =
        CameraVideoDetails(durationMs = durationMs, speed = speed, pipApplied = false)

    @Test
    fun segmentsAddUpAndTheTimelineIsPreparedAtTheMinimumLength() {
        val timeline = VideoRecordingTimeline(minLengthMs = 3_000)
        timeline.add(segment(1_000))
        // 1 000 ms is under the 3 000 ms minimum.
        assertFalse(timeline.isPrepared)

        val fast = segment(2_000, speed = 2f)
        timeline.add(fast)
        assertTrue(timeline.isPrepared)
        // 1 000 + 2 000 = 3 000 ms of file, which meets the minimum.
        assertEquals(3_000, timeline.recordedDurationMs())
        // 2 s of file recorded at 2x took 4 s of real time.
        assertEquals(5_000, timeline.recordedDurationNormalSpeed())
        assertEquals(fast, timeline.last)
    }

    @Test
    fun deletingTheLastSegmentShortensTheTimeline() {
        val timeline = VideoRecordingTimeline(minLengthMs = 3_000)
        val first = segment(2_000)
        timeline.add(first)
        timeline.add(segment(1_500))

        timeline.removeLast()
        assertEquals(listOf(first), timeline.list())
        // Only 2 000 ms is left, under the 3 000 ms minimum, so the timeline is no longer
        // prepared.
        assertFalse(timeline.isPrepared)

        timeline.removeLast()
        assertTrue(timeline.isEmpty())
        // On an empty timeline removeLast returns null rather than throwing.
        assertNull(timeline.removeLast())
    }

    @Test
    fun speedsOutsideTheOfferedOnesFallBackToTheDefault() {
        assertEquals(CameraSpeed.X2, CameraSpeed.fromSpeed(Speed(2f)))
        assertEquals(CameraSpeed.DEFAULT, CameraSpeed.fromSpeed(Speed(4f)))
    }
}
