/*
 * Compares effects by whether they are downloaded, with no other ordering between them.
 */
package com.fenriro.sdk.veui.ui.editor

import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.effects.downloaded

import java.util.Comparator

// Orders downloaded effects before not downloaded ones
class DownloadedDescendingComparator : Comparator<Effect> {
    override fun compare(o1: Effect, o2: Effect): Int {
        // Arguments are swapped to reverse the order: o1 downloaded and o2 not gives
        // false.compareTo(true) = -1.
        return downloaded(o2).compareTo(downloaded(o1))
    }

}
