/*
 * Checks that TimelineContainerView lays out one view per clip, with widths in proportion to the
 * clips' durations, and that a horizontal drag on the container seeks the player. Two clips of 4 s
 * and 6 s are set together with thumbnail metadata that gives a total of 10 s in microseconds and
 * a screen scale of 10 s. The callback records a position only when fromUser is true, so seeks set
 * by the test itself are left out. The main looper is idled after the view is attached and after
 * the data is set.
 */
package com.fenriro.sdk.veui.ui.widget.timeline

import android.net.Uri
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.veui.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class TimelineContainerViewTest {

    @Before fun grant() = LicenseTestHelper.grant()

    @After fun reset() = LicenseTestHelper.reset()

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(com.fenriro.sdk.core.ui.R.style.Theme_CoreUi) }.setup().get()

    private val positions = mutableListOf<Long>()

    /**
     * Each clip is a gallery source at speed 1, with a URI built from its duration; two clips of
     * the same length would share a URI.
     */
    private fun clip(durationMs: Long) = VideoRecordRange(
        durationMs = durationMs, speed = 1f, sourceUri = Uri.parse("file:///clip$durationMs.mp4"),
        type = VideoSourceType.GALLERY, pipApplied = false
    )

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun clipsTakeTheirDurationsWidthAndDraggingSeeks() {
        val clips = listOf(clip(4_000), clip(6_000))
        val container = TimelineContainerView(activity).apply {
            actionCallback = object : TimelineContainerView.ActionCallback {
                override val aspectRatio = 1f
                override fun getFormattedDuration(durationMs: Long) = "$durationMs"
                override fun onLoadThumbs(thumbParams: TimelineVideoContainerView.ThumbParams) = Unit
                override fun onPositionChanged(positionMs: Long, pauseVideo: Boolean, fromUser: Boolean) {
                    if (fromUser) positions += positionMs
                }
            }
            // The container takes the full width and a height of 300 px.
            activity.setContentView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300))
        }
        idle()
        container.setVideoRanges(clips)
        // The metadata counts time in microseconds, so each clip's duration in milliseconds is
        // multiplied by 1000, and the total of 10_000_000 matches 4000 + 6000 ms.
        container.setThumbsMeta(
            ThumbCollectorThread.ResultVideoThumbsMeta(
                totalDurationMicroSec = 10_000_000,
                totalThumbsCount = 2,
                videoRangesThumbsMeta = clips.map {
                    ThumbCollectorThread.ResultVideoThumbsMeta.SingleVideoRangeThumbsMeta(
                        ParcelUuid(UUID.randomUUID()), 0, it.durationMs * 1000, 1, Rotation.ROTATION_0, 1.0
                    )
                },
                durationScreenScaleMicroSec = 10_000_000
            )
        )
        idle()

        // Only children tagged with a video range are clip views. When a clip is wrapped in a
        // TimelinePointersView, its content view's width is measured instead.
        val widths = container.findViewById<View>(R.id.timelineVideoTimelineView).let { it as ViewGroup }
            .children.filter { it.getTag(R.id.tag_video_range) != null }
            .map { ((it as? TimelinePointersView)?.contentView ?: it).width }.toList()
        assertEquals(2, widths.size)
        // The widths must stand as 4 : 6; for example, 400 and 600 px give 400 * 3 = 600 * 2 =
        // 1200.
        assertEquals(widths[0] * 3, widths[1] * 2)

        // Pixels a second, from the 4 s clip.
        val pxPerSecond = widths[0] / 4f
        // The drag starts from a player position of 1 s.
        container.setPlayerPosition(1_000)
        val now = SystemClock.uptimeMillis()
        listOf(
            MotionEvent.ACTION_DOWN to 200f,
            MotionEvent.ACTION_MOVE to 200f - 2 * pxPerSecond,
            MotionEvent.ACTION_UP to 200f - 2 * pxPerSecond
        ).forEach { (action, x) ->
            MotionEvent.obtain(now, now, action, x, 250f, 0).also {
                // As the container gets the touches that no clip or effect takes.
                container.onTouchEvent(it)
                it.recycle()
            }
        }
        // Dragging two seconds' worth to the left moves from 1 s to 3 s.
        assertEquals(3_000.0, positions.last().toDouble(), 50.0)
    }
}
