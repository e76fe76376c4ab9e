/*
 * Runs one track page load for the view model and wraps it in connection handling and a delayed
 * progress indicator. The result is then reported as a single action on the action flow.
 */
package com.fenriro.sdk.audiobrowser.ui

import com.fenriro.sdk.audiobrowser.data.ConnectionState
import com.fenriro.sdk.audiobrowser.data.LoadingStatus
import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.audiobrowser.domain.TrackCategory
import com.fenriro.sdk.audiobrowser.domain.TrackLoader
import kotlinx.coroutines.CoroutineScope

internal suspend fun AudioBrowserViewModel.loadTracksWithProgress(
    scope: CoroutineScope,
    category: TrackCategory?,
    filter: String,
    loader: TrackLoader,
    offset: Int,
    limit: Int,
) {
    // Category loads need a connection. Without the CONNECTED state, they emit the lost-connection
    // action and return before playback is stopped or anything is loaded.
    if (category != null && connectionLiveData.value != ConnectionState.CONNECTED) {
        typeActionFlow.tryEmit(AudioBrowserTypeAction.LostInternetConnection)
        return
    }
    // For example, a category page at offset 40 skips both steps and gets null, so later pages of
    // category tracks load without stopping playback.
    val delayed = if (category == null || offset == 0) {
        // Stop playback and show progress only for library tracks or the first page
        stopPlayback()
        showDelayedProgress(scope)
    } else {
        null
    }

    val status = loadTracksInternal(category, filter, loader, offset, limit)

    delayed?.cancel()

    // Set loading status in UI
    typeActionFlow.tryEmit(
        if (status is LoadingStatus.Error && status.error is TrackLoadingException.ConnectionError) {
            AudioBrowserTypeAction.LostInternetConnection
        } else {
            AudioBrowserTypeAction.SetLoadingStatus(status)
        }
    )
}
