/*
 * Turns a failed track download into one UI action on the view model's action flow. A connection
 * error becomes the lost-connection action, and any other exception is shown as an error loading
 * status.
 */
package com.fenriro.sdk.audiobrowser.ui

import com.fenriro.sdk.audiobrowser.data.LoadingStatus
import com.fenriro.sdk.audiobrowser.data.TrackLoadingException

internal class DownloadTrackErrorHandler(
    private val viewModel: AudioBrowserViewModel,
) : (TrackLoadingException) -> Unit {

    override fun invoke(exception: TrackLoadingException) {
        viewModel.typeActionFlow.tryEmit(
            if (exception is TrackLoadingException.ConnectionError) {
                AudioBrowserTypeAction.LostInternetConnection
            } else {
                AudioBrowserTypeAction.SetLoadingStatus(
                    LoadingStatus.Error(exception)
                )
            }
        )
    }
}
