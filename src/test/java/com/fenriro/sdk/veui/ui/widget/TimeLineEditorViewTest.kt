/*
 * Tests TimeLineEditorView's seek bar and effect recording on a 1000 x 100 px view with a 20 s
 * duration. The callback logs seeks and the starts and stops of tracking into events, and loads no
 * thumbnails. One test moves the bar from the player side and then drags it by touch. The other
 * records a red effect over a played range and undoes it.
 */
package com.fenriro.sdk.veui.ui.widget

import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.TimeLineEntryPosition
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimeLineEditorViewTest {

    @Before fun grant() = LicenseTestHelper.grant()

    @After fun reset() = LicenseTestHelper.reset()

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(com.fenriro.sdk.core.ui.R.style.Theme_CoreUi) }.setup().get()

    private val events = mutableListOf<String>()

    private val timeline = TimeLineEditorView(activity).apply {
        actionCallback = object : TimeLineEditorView.ActionCallback {
            override val thumbAspect = 1f
            override fun onLoadThumbs(params: ThumbnailsView.ThumbParams) = Unit
            override fun onProgressChanged(progress: Int) { events += "seek:$progress" }
            override fun onUserStartTrackingTimeline() { events += "startTracking" }
            override fun onUserStopTrackingTimeline() { events += "stopTracking" }
        }
        activity.setContentView(this, ViewGroup.LayoutParams(1000, 100))
        // Idling runs the posted layout before the duration is set, and again after it.
        shadowOf(Looper.getMainLooper()).idle()
        // 20 s over 1000 px: 20 ms a pixel.
        setDuration(20_000)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val seekBar: SeekBar = timeline.findViewById(R.id.timelineSeekBar)

    /**
     * y 50 is the vertical middle of the 100 px view.
     */
    private fun touchSeekBar(action: Int, x: Float) {
        val now = SystemClock.uptimeMillis()
        MotionEvent.obtain(now, now, action, x, 50f, 0).also {
            seekBar.dispatchTouchEvent(it)
            it.recycle()
        }
    }

    @Test
    fun playerPositionMovesTheBarAndDraggingTheBarSeeks() {
        timeline.setProgressPosition(5_000)
        // 5000 ms at 20 ms a unit gives 5000 / 20 = 250.
        assertEquals(250, seekBar.progress)

        touchSeekBar(MotionEvent.ACTION_DOWN, 10f)
        touchSeekBar(MotionEvent.ACTION_MOVE, 500f)
        touchSeekBar(MotionEvent.ACTION_UP, 500f)

        // Tracking starts before any seek and stops after the last one, so the seek that counts is
        // the one just before the stop.
        assertEquals("startTracking", events.first())
        assertEquals("stopTracking", events.last())
        // The middle of the bar (its 2 px paddings aside) is the middle of the video.
        assertEquals("seek:10000", events[events.size - 2])
    }

    @Test
    fun recordedEffectCoversThePlayedRangeUntilUndone() {
        val effects: TimelineEffectsView = timeline.findViewById(R.id.timelineEffectsView)
        // The effect starts where the player stands, at 5000 ms.
        timeline.setProgressPosition(5_000)
        timeline.startEffect(Color.RED)
        timeline.updateEffect(10_000)
        timeline.stopEffect()

        // 5000 and 10 000 ms of 20 000 ms give the fractions 0.25 and 0.5, and the colour passed
        // to startEffect is kept.
        assertEquals(listOf(TimeLineEntryPosition(0.25f, 0.5f, Color.RED)), effects.effectsList)
        assertEquals(1, timeline.getEffectsHistory().size)

        // Undoing the last overlay leaves no effects.
        timeline.removeLastOverlay()
        assertTrue(effects.effectsList.isEmpty())
    }
}
