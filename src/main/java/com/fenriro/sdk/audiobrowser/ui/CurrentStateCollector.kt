/*
 * Writes each emitted browser state into the view model's mutable current-state holder, replacing
 * the state it held before.
 */
package com.fenriro.sdk.audiobrowser.ui

import com.fenriro.sdk.audiobrowser.data.AudioBrowserState
import kotlinx.coroutines.flow.FlowCollector

internal class CurrentStateCollector(
    private val viewModel: AudioBrowserViewModel,
) : FlowCollector<AudioBrowserState> {

    override suspend fun emit(value: AudioBrowserState) {
        viewModel._currentStateData.value = value
    }
}
