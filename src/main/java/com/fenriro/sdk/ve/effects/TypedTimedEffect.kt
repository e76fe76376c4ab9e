/*
 * Binds a drawable of type T to the base time range and lets either end of the range be moved
 * after construction. An effect's identity is its drawable's UUID, which Effects uses to look up
 * and remove entries.
 */
package com.fenriro.sdk.ve.effects

import com.fenriro.sdk.core.effects.EffectDrawable
import com.fenriro.sdk.ve.domain.TimeBundle
import java.util.UUID

open class TypedTimedEffect<T : EffectDrawable> protected constructor(
    val drawable: T,
    startW: Int,
    startT: Int,
    startTotal: Int,
    endW: Int,
    endT: Int,
    endTotal: Int
) : BaseTimedEffect(startW, startT, startTotal, endW, endT, endTotal) {

    /**
     * Window, time and total are replaced together so the start stays consistent with the bundle
     * it came from. setEnd does the same for the end.
     */
    fun setStart(startTimeBundle: TimeBundle, startTotal: Int) {
        this.startWindow = startTimeBundle.window
        this.startTime = startTimeBundle.time
        this.startTotal = startTotal
    }

    fun setEnd(endTimeBundle: TimeBundle, endTotal: Int) {
        this.endWindow = endTimeBundle.window
        this.endTime = endTimeBundle.time
        this.endTotal = endTotal
    }

    /**
     * Effects that share a drawable share this UUID, so removing by UUID in Effects removes all of
     * them.
     */
    fun provideUuid(): UUID {
        return drawable.uuid
    }

    override fun toString(): String {
        return "drawable = $drawable + ${super.toString()}"
    }
}
