/*
 * Gives the trimmer a fixed list of four actions, in the order rotate, split, trim, delete, built
 * anew on each call.
 */
package com.fenriro.sdk.veui.ui.trimmer

import com.fenriro.sdk.veui.domain.TrimmerAction

internal class DefaultTrimmerActionsProvider : TrimmerActionsProvider {
    override fun provide(): List<TrimmerAction> {
        return listOf(
            TrimmerAction.ROTATE,
            TrimmerAction.SPLIT,
            TrimmerAction.TRIM,
            TrimmerAction.DELETE
        )
    }
}
