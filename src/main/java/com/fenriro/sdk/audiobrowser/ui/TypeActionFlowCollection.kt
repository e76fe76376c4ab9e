/*
 * Sends each emitted AudioBrowserState to a TypeActionCollector bound to the view model,
 * suspending until the flow completes.
 */
package com.fenriro.sdk.audiobrowser.ui

import com.fenriro.sdk.audiobrowser.data.AudioBrowserState
import kotlinx.coroutines.flow.Flow

internal suspend fun Flow<AudioBrowserState>.collectTypeActions(
    viewModel: AudioBrowserViewModel
) = collect(TypeActionCollector(viewModel))
