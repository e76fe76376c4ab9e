/*
 * Exercises BoardView, which shows object effects as image views over the video, through real
 * touch events under Robolectric. One text effect, 216 x 108 at (100, 200) in video coordinates,
 * is set on a 540 x 960 board whose callback reports a 1080 x 1920 video, so everything on the
 * board is at half scale. The callback logs start, end, delete and click events and keeps the
 * coordinates last passed to onEndAction. The tests compare these with the view's position after
 * drags, pinches, drops on the delete button and taps, with the license helper granted before and
 * reset after each test.
 */
package com.fenriro.sdk.veui.ui.widget

import android.graphics.Bitmap
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import com.fenriro.sdk.core.gl.GlViewport
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BoardViewTest {

    @Before fun grant() = LicenseTestHelper.grant()

    @After fun reset() = LicenseTestHelper.reset()

    /**
     * The theme is applied before setup() creates the activity's views.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(com.fenriro.sdk.core.ui.R.style.Theme_CoreUi) }.setup().get()

    /**
     * The bitmap has the same 216 x 108 size as the effect in video coordinates.
     */
    private val effect = ObjectEffect.TextEffect(
        uuid = ParcelUuid(UUID.randomUUID()),
        startOnTimelineMs = 0,
        effectDurationMs = 10_000,
        timelineIndex = 0,
        coordinatesParams = ObjectEffectCoordinatesParams(100f, 200f, 216f, 108f, 1f, 0f),
        appearanceParams = TextOnVideoAppearanceParams("Hi", 0, 0, 0, 0, false, "", false),
        bitmap = Bitmap.createBitmap(216, 108, Bitmap.Config.ARGB_8888)
    )

    private val events = mutableListOf<String>()
    private var lastParams: ObjectEffectCoordinatesParams? = null

    private val board = BoardView(activity).apply {
        onActionCallback = object : BoardView.OnActionCallback {
            override fun onDelete(effect: ObjectEffect) { events += "delete" }
            override fun onStartAction(effect: ObjectEffect) { events += "start" }
            override fun onEndAction(effect: ObjectEffect, coordinatesParams: ObjectEffectCoordinatesParams) {
                events += "end"
                lastParams = coordinatesParams
            }
            override fun onMove(effect: ObjectEffect, coordinatesParams: ObjectEffectCoordinatesParams) = Unit
            override fun onClick(effect: ObjectEffect?) { events += "click:${effect != null}" }
            // The video is twice the board's size: effect coordinates are halved on the board.
            override fun getVideoSize() = Size(1080, 1920)
        }
        // Each step is followed by idling the main looper so that posted layout and view work
        // finish before the next step.
        activity.setContentView(this, ViewGroup.LayoutParams(540, 960))
        screenViewport = GlViewport(0, 0, 540, 960)
        shadowOf(Looper.getMainLooper()).idle()
        setEffects(setOf(effect))
        shadowOf(Looper.getMainLooper()).idle()
        // 1000 ms lies inside the effect's window of 0 to 10 000 ms, so the effect view is
        // expected to be on the board.
        setPosition(1_000)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * single() throws if there is no effect view or more than one, so every test assumes exactly
     * one effect on the board.
     */
    private val effectView: View
        get() = board.children.single { it.id != R.id.editorBoardDeleteImage && it is ImageView }

    /**
     * Pointer ids equal their array index, and index is shifted into the action bits to pick the
     * pointer that a POINTER_DOWN or POINTER_UP refers to; for example, ACTION_POINTER_DOWN with
     * index 1 gives 5 or (1 shl 8) = 0x105.
     */
    private fun touch(action: Int, vararg points: Pair<Float, Float>, index: Int = 0) {
        val properties = Array(points.size) { i -> MotionEvent.PointerProperties().apply { id = i } }
        val coords = Array(points.size) { i -> MotionEvent.PointerCoords().apply { x = points[i].first; y = points[i].second } }
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        effectView.dispatchTouchEvent(event)
        // The event goes back to the MotionEvent pool once it has been dispatched.
        event.recycle()
    }

    @Test
    fun effectIsPlacedFromVideoCoordinatesAndMovesByDrag() {
        // Halving the video values gives a width of 216 / 2 = 108 and a position of (100 / 2, 200
        // / 2) = (50, 100).
        assertEquals(108, effectView.layoutParams.width)
        assertEquals(50f, effectView.x)
        assertEquals(100f, effectView.y)

        touch(MotionEvent.ACTION_DOWN, 10f to 10f)
        touch(MotionEvent.ACTION_MOVE, 40f to 30f)
        touch(MotionEvent.ACTION_UP, 40f to 30f)

        assertEquals(listOf("start", "end"), events)
        // The drag from (10, 10) to (40, 30) moves the view by (30, 20), so x goes from 50 to 80.
        assertEquals(80f, effectView.x)
        // Back in video coordinates: the 30 x 20 px move is 60 x 40 in the video.
        assertEquals(160f, lastParams!!.x)
        assertEquals(240f, lastParams!!.y)
        // A drag leaves the size alone, so the width stays 216.
        assertEquals(216f, lastParams!!.width)
    }

    @Test
    fun pinchScalesAndTwoFingerTurnRotates() {
        touch(MotionEvent.ACTION_DOWN, 0f to 0f)
        // The second finger lands 50 px from the first; spreading it to 100 px doubles the
        // distance, so scaleX becomes 100 / 50 = 2.
        touch(MotionEvent.ACTION_POINTER_DOWN, 0f to 0f, 50f to 0f, index = 1)
        touch(MotionEvent.ACTION_MOVE, 0f to 0f, 100f to 0f)
        assertEquals(2f, effectView.scaleX)

        // The second finger moves from (100, 0) to (0, 100): the distance stays 100, so the scale
        // holds at 2, while the line between the fingers turns from 0 to 90 degrees.
        touch(MotionEvent.ACTION_MOVE, 0f to 0f, 0f to 100f)
        assertEquals(90f, effectView.rotation, 0.01f)

        touch(MotionEvent.ACTION_POINTER_UP, 0f to 0f, 0f to 100f, index = 1)
        touch(MotionEvent.ACTION_UP, 0f to 0f)
        // Scale and rotation reach the callback unchanged, because only positions and sizes are
        // converted between board and video.
        assertEquals(2f, lastParams!!.scale)
        assertEquals(90f, lastParams!!.rotation, 0.01f)
    }

    @Test
    fun dropOnTheDeleteButtonDeletesTheEffect() {
        val view = effectView
        val delete = board.findViewById<ImageView>(R.id.editorBoardDeleteImage)
        val xy = IntArray(2).also { delete.getLocationOnScreen(it) }
        // The target is the centre of the delete button in screen coordinates.
        val target = (xy[0] + delete.width / 2f) to (xy[1] + delete.height / 2f)

        touch(MotionEvent.ACTION_DOWN, 10f to 10f)
        touch(MotionEvent.ACTION_MOVE, target)
        // While the effect is held over the delete button, it shrinks to half size.
        assertEquals(0.5f, view.scaleX)
        touch(MotionEvent.ACTION_UP, target)

        // Dropping on the delete button reports delete in place of end, and the view leaves the
        // board.
        assertEquals(listOf("start", "delete"), events)
        assertFalse(board.children.contains(view))
    }

    @Test
    fun tapClicksTheEffectAndTheEmptyBoard() {
        touch(MotionEvent.ACTION_DOWN, 10f to 10f)
        // A tap without movement still reports start and end before the click on the effect.
        touch(MotionEvent.ACTION_UP, 10f to 10f)
        assertEquals(listOf("start", "end", "click:true"), events)

        val now = SystemClock.uptimeMillis()
        // The touch at x 500 is well clear of the effect, which spans x 50 to 158, and a DOWN
        // alone is enough to report a click with no effect.
        board.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500f, 10f, 0))
        assertEquals("click:false", events.last())
        // The view's tag holds the very effect instance that was set.
        assertSame(effect, effectView.getTag(R.id.tag_object_effect))
    }
}
