/*
 * Scrolls the trimmer's aspects list to the first aspect marked checked.
 */
package com.fenriro.sdk.veui.ui.trimmer

import com.fenriro.sdk.core.data.CheckableData
import com.fenriro.sdk.ve.data.aspect.AspectSettings

private class ScrollToCheckedAspect(
    private val fragment: VideoTrimmerFragment,
    private val aspects: List<CheckableData<AspectSettings>>
) : () -> Unit {

    override fun invoke() {
        // indexOfFirst yields -1 when no aspect is checked.
        val index = aspects.indexOfFirst { it.checked }
        fragment.binding.trimmerAspectsRecyclerView.scrollToPosition(index)
    }
}
