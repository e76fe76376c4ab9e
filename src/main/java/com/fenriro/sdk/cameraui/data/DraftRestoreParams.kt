/*
 * Describes draft restoration: one session stack with a force flag, or multiple drafts.
 */
package com.fenriro.sdk.cameraui.data

import com.fenriro.sdk.core.data.Session
import java.util.Stack

sealed class DraftRestoreParams {
    data class SingleDraft(val sessionStack: Stack<Session>, val forceRestore: Boolean): DraftRestoreParams()
    object MultipleDrafts: DraftRestoreParams()
}
