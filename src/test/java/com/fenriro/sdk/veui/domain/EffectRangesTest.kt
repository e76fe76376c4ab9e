/*
 * Exercises three effect helpers. The timeline helper turns touch down, move and up into coloured
 * ranges with undo. The action helper records one type's changes in a session and reverses them on
 * cancel. The third test covers the effects repository's rule for colour filters. Each test builds
 * its helper fresh, while lut() and mask() supply the drawables, with the colour filters here
 * given type 0.
 */
package com.fenriro.sdk.veui.domain

import android.graphics.Color
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.ve.effects.TypedTimedEffect
import com.fenriro.sdk.ve.effects.VisualTimedEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.net.Uri
import java.util.Stack
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class EffectRangesTest {

    @Test
    fun heldEffectsLeaveRangesThatUndoTakesBackOneAtATime() {
        val helper = TimelineEffectsViewHelper()
        // Each touch call takes the current entry list and returns the new one, so the result is
        // threaded through every step.
        var entries = helper.onTouchDown(0.2f, Color.RED, ArrayList())
        entries = helper.onTouchMove(0.5f, entries)
        helper.onTouchUp(entries)
        entries = helper.onTouchDown(0.6f, Color.BLUE, entries)
        // Moving back before the start keeps the range empty, never reversed.
        entries = helper.onTouchMove(0.4f, entries)
        // The second range starts at 0.6 and ends at 0.9 despite the earlier move to 0.4.
        entries = helper.onTouchMove(0.9f, entries)
        helper.onTouchUp(entries)

        assertEquals(listOf(0.2f to 0.5f, 0.6f to 0.9f), entries.map { it.startPosition to it.endPosition })
        // Undo returns the ranges that remain. The blue range goes first, then the red one, and a
        // third undo on the empty list still returns an empty list.
        assertEquals(listOf(TimeLineEntryPosition(0.2f, 0.5f, Color.RED)), helper.undoLastTimeEffect())
        assertEquals(emptyList<TimeLineEntryPosition>(), helper.undoLastTimeEffect())
        assertEquals(emptyList<TimeLineEntryPosition>(), helper.undoLastTimeEffect())
    }

    @Test
    fun cancellingASessionRemovesWhatItAddedAndRestoresWhatItUndid() {
        val before = mask()
        // The stack holds one effect from before the session, and 4 is the type this session works
        // on.
        val helper = ActionEffectsHelper(Stack<TypedTimedEffect<*>>().apply { push(before) }, 4)
        // Undoing inside the session takes that earlier effect off and hands back its drawable.
        assertEquals(before.drawable, helper.undo())
        val added = mask().drawable
        helper.put(added, 4)
        // Drawables of another type are not part of the session.
        helper.put(mask().drawable, 1)

        // Cancelling returns the steps that reverse the session: remove what was put and restore
        // what was undone. The type-1 drawable adds no entry, since the map holds exactly two.
        val steps = helper.cancel().associate { it.effect to it.type }

        assertTrue(helper.containsChanges())
        assertEquals(mapOf(added to ActionEffectsHelper.ACTION_REMOVE, before.drawable to ActionEffectsHelper.ACTION_RESTORE), steps)
    }

    @Test
    fun aNewColourFilterReplacesTheLastOne() {
        val repository = VideoEditorEffectsRepository()
        val first = VisualTimedEffect(lut())
        repository.addEffect(first)
        // A second type-0 drawable replaces the first instead of stacking, so one remains and the
        // first one's UUID is no longer found.
        repository.addEffect(VisualTimedEffect(lut()))

        assertEquals(1, repository.effects.visualStack.count { it.drawable.type == 0 })
        assertNull(repository.findEffect(first.provideUuid()))
        assertFalse(repository.containsMaskEffect())
    }

    /**
     * A random file name gives each mask its own drawable.
     */
    private fun mask() = VisualTimedEffect(VideoEffectsHelper.createMaskEffect(Uri.parse("file:///masks/${UUID.randomUUID()}")))

    private fun lut() = object : com.fenriro.sdk.core.effects.VisualEffectDrawable {
        override val uuid: UUID = UUID.randomUUID()
        override val type = 0
        override val cacheKey = uuid.toString()
        override val renderParamsProvider = com.fenriro.sdk.core.effects.RenderParamsProvider { null }
        // Throws if a renderer is ever requested.
        override fun createEffectRenderer(effectSize: android.util.Size) = throw UnsupportedOperationException()
    }
}
