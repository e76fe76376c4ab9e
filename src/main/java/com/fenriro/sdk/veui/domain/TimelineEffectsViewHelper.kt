package com.fenriro.sdk.veui.domain

import androidx.annotation.ColorInt
import java.util.Stack

/**
 * Records the coloured ranges that press-and-hold effects leave on the editor's timeline strip.
 * Positions are fractions of the total duration. Each finished effect pushes a snapshot of all
 * ranges, so undo goes back one effect.
 */
class TimelineEffectsViewHelper {

    var effectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()

    /**
     * An effect starts at [offsetPercent]: a new, empty range in [colorInt] ends [entries].
     */
    fun onTouchDown(
        offsetPercent: Float,
        @ColorInt colorInt: Int,
        entries: ArrayList<TimeLineEntryPosition>
    ): ArrayList<TimeLineEntryPosition> {
        val position = offsetPercent.coerceIn(0f, 1f)
        return ArrayList(entries).apply { add(TimeLineEntryPosition(position, position, colorInt)) }
    }

    /**
     * The playing effect reached [offsetPercent]: the last range ends there (never before its
     * start).
     */
    fun onTouchMove(offsetPercent: Float, entries: ArrayList<TimeLineEntryPosition>): ArrayList<TimeLineEntryPosition> {
        val last = entries.lastOrNull() ?: return entries
        val end = offsetPercent.coerceIn(last.startPosition, 1f)
        return ArrayList(entries).apply { this[lastIndex] = last.copy(endPosition = end) }
    }

    /**
     * The effect ended: [entries] become the latest snapshot.
     */
    fun onTouchUp(entries: ArrayList<TimeLineEntryPosition>) {
        effectsHistoryStack.push(ArrayList(entries))
    }

    /**
     * Drops the last effect's snapshot and gives the ranges as they were before it.
     */
    fun undoLastTimeEffect(): ArrayList<TimeLineEntryPosition> {
        if (effectsHistoryStack.isNotEmpty()) {
            effectsHistoryStack.pop()
        }
        return restoreTimeEffects()
    }

    /**
     * The ranges of the latest snapshot; none when there is no history.
     */
    fun restoreTimeEffects(): ArrayList<TimeLineEntryPosition> =
        if (effectsHistoryStack.isEmpty()) ArrayList() else ArrayList(effectsHistoryStack.peek())
}
