package com.fenriro.sdk.veui.ui.editor

import com.fenriro.sdk.veui.domain.SerializableObjectEffectParams

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Same order as CreationTimestampComparator: ascending creationTimestampMs, with earlier created
 * effects first.
 */
class CreationTimestampComparatorLambda54 : Comparator<SerializableObjectEffectParams> {
    override fun compare(first: SerializableObjectEffectParams, second: SerializableObjectEffectParams): Int {
        return compareValues(first.creationTimestampMs, second.creationTimestampMs)
    }

}
