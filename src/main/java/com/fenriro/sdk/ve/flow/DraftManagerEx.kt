package com.fenriro.sdk.ve.flow

import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.DraftManager

/**
 * Temporarily makes [draft] the current one while [block] runs, then restores the previous draft.
 */
internal inline fun <T> DraftManager.runWithDraft(draft: Draft, block: () -> T): T {
    val old = current.value
    // The temporary switch sends no change notification, so observers keep seeing the previous
    // draft.
    setCurrentDraft(draft)
    try {
        return block()
    } finally {
        // Runs even if block throws, so the previous draft is always restored.
        setCurrentDraft(old)
    }
}
