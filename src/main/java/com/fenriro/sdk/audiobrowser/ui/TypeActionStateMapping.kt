package com.fenriro.sdk.audiobrowser.ui

import com.fenriro.sdk.audiobrowser.data.AudioBrowserState
import java.util.Stack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Emits the state on top of the stack, or null when the stack is empty.
internal fun Flow<Stack<AudioBrowserState>>.mapToTopState(): Flow<AudioBrowserState?> = map { stack ->
    if (stack.isNotEmpty()) {
        // peek leaves the stack intact; on an empty Stack it throws EmptyStackException.
        stack.peek()
    } else {
        null
    }
}
