/*
 * Supplies the timeline editor actions available for a given object effect class.
 */
package com.fenriro.android.sdk.ve.timeline.`object`.data

import com.fenriro.sdk.veui.domain.effects.ObjectEffect

interface ObjectEditorActionProvider {
    /**
     * Returns a list whose order is the display order used by callers.
     */
    fun provide(
        effectType: Class<out ObjectEffect>,
        params: ActionProviderParams
    ): List<ObjectEffectTimelineEditorAction>
}
