package com.fenriro.sdk.veui.ui.drafts

import com.fenriro.sdk.core.data.Draft

/**
 * Joins the saved drafts with the current one for the drafts list: the draft that is being made
 * (the current session's folder) is not a saved draft to open, so it is left out of the list.
 */
@Suppress("FunctionName")
internal fun DraftsDataCombiner(): suspend (List<Draft>, Draft) -> List<Draft> = { drafts, current ->
    drafts.filterNot { it.sameAs(current) }
}
