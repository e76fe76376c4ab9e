package com.fenriro.sdk.veui.ui.trimmer

import com.fenriro.sdk.veui.domain.TrimmerAction

/**
 * Gives the clip actions that the trimmer offers for a selected clip, in the order shown.
 */
interface TrimmerActionsProvider {
    fun provide(): List<TrimmerAction>
}
