/*
 * Orders object effect params by creation time, so the oldest comes first.
 */
package com.fenriro.sdk.veui.ui.editor

import com.fenriro.sdk.veui.domain.SerializableObjectEffectParams

internal class SortedByCreationTimestamp : Comparator<SerializableObjectEffectParams> {
    override fun compare(
        effectParams1: SerializableObjectEffectParams,
        effectParams2: SerializableObjectEffectParams
    ): Int {
        // A timestamp of 100 against 250 gives a negative result, so 100 sorts first.
        return compareValues(
            effectParams1.creationTimestampMs,
            effectParams2.creationTimestampMs
        )
    }
}
