/*
 * Orders serializable object effect params by creation timestamp in ascending order, so older
 * entries come first.
 */
package com.fenriro.sdk.veui.ui.editor

import com.fenriro.sdk.veui.domain.SerializableObjectEffectParams

import java.util.Comparator

import kotlin.comparisons.compareValues

class CreationTimestampComparator : Comparator<SerializableObjectEffectParams> {
    override fun compare(first: SerializableObjectEffectParams, second: SerializableObjectEffectParams): Int {
        // Equal timestamps give 0, so a stable sort keeps such ties in input order.
        return compareValues(first.creationTimestampMs, second.creationTimestampMs)
    }
}
