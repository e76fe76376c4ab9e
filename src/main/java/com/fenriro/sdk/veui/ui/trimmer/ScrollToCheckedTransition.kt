/*
 * Scrolls the trimmer's transitions list to the first transition marked checked in the list given
 * at construction.
 */
package com.fenriro.sdk.veui.ui.trimmer

import com.fenriro.sdk.core.data.CheckableData
import com.fenriro.sdk.core.effects.EffectDrawable
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider

private class ScrollToCheckedTransition(
    private val fragment: VideoTrimmerFragment,
    private val transitions: List<CheckableData<TransitionEffectProvider<EffectDrawable>>>
) : () -> Unit {

    override fun invoke() {
        // Several checked items resolve to the earliest one, and none checked gives -1.
        val index = transitions.indexOfFirst { it.checked }
        fragment.binding.trimmerTransitionsRecyclerView.scrollToPosition(index)
    }
}
