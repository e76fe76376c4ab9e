package com.fenriro.sdk.ve.flow.session

import com.fenriro.sdk.core.ui.SdkBaseFragment
import com.fenriro.sdk.ve.domain.EntryPoint
import java.util.Stack

/**
 * The screens rebuilt from the last session (top of the stack last), whether to restore without
 * asking, and the entry point the session was started from.
 */
data class RestoreSessionArgs(
    val session: Stack<SdkBaseFragment>,
    val forceRestore: Boolean,
    val entryPoint: EntryPoint
)
