/*
 * Checks that CameraOverlayView inflates its controls, and how TimeLineRecorderView turns recorded
 * durations into child views sized by their share of a time-line mode's total. Views are measured
 * and laid out by hand at a given width, since nothing attaches them to a window; widths in the
 * expected values follow from that width.
 */
package com.fenriro.sdk.cameraui.ui.widget

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.test.LicenseTestHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraOverlayViewTest {

    @Before fun grant() = LicenseTestHelper.grant()

    @After fun reset() = LicenseTestHelper.reset()

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(com.fenriro.sdk.core.ui.R.style.Theme_CoreUi) }.setup().get()

    /**
     * Measures to exactly width × 20 px and lays out at the origin, so the timeline's width is
     * known.
     */
    private fun View.layoutAt(width: Int) {
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY))
        layout(0, 0, width, 20)
    }

    @Test
    fun overlayInflatesItsButtonsAndTimeline() {
        val overlay = CameraOverlayView(activity)
        assertNotNull(overlay.findViewById<View>(R.id.cameraOverlaySwitchBtn))
        assertNotNull(overlay.findViewById<TimeLineRecorderView>(R.id.cameraOverlayTimeLineRecorderView))
    }

    @Test
    fun recordedSegmentsShowAndTheLastIsDeleted() {
        val timeline = TimeLineRecorderView(activity).apply { layoutAt(1000) }
        timeline.setTimeLineMode(TimeLineRecorderView.TimeLineMode(10_000))
        timeline.start(10_000)
        timeline.setRecordingProgress(4_000)
        val entry = timeline.getChildAt(0) as TimeLineEntryView
        assertEquals(4_000L, entry.durationMs)
        // 4 000 of 10 000 ms on a 1 000 px timeline: 0.4 × 1 000 = 400 px.
        assertEquals(400, entry.layoutParams.width)

        // Laid out again before the next segment starts.
        timeline.layoutAt(1000)
        timeline.start(6_000)
        // A second take gives three children; deleteLast brings the count back to one.
        assertEquals(3, timeline.childCount)
        timeline.deleteLast()
        assertEquals(1, timeline.childCount)
    }

    @Test
    fun lastSegmentTakesTheRestWhenLessThanTheMinimumWouldRemain() {
        val timeline = TimeLineRecorderView(activity).apply { layoutAt(1000) }
        timeline.setTimeLineMode(TimeLineRecorderView.TimeLineMode(10_000))
        timeline.addDuration(8_000, 3_000)
        // 10 000 − 8 000 leaves 2 000 ms, under the 3 000 ms in this call, so the entry is
        // stretched to the full 10 000 ms.
        assertEquals(10_000L, (timeline.getChildAt(0) as TimeLineEntryView).durationMs)
    }
}
