/*
 * Reports a finished download by handing an action that carries the updated track data to the view
 * model's action flow through the non-suspending tryEmit.
 */
package com.fenriro.sdk.audiobrowser.ui

import com.fenriro.sdk.audiobrowser.domain.DurationTrackData

internal class DownloadTrackSuccessHandler(
    private val viewModel: AudioBrowserViewModel,
) : (DurationTrackData) -> Unit {

    override fun invoke(updatedTrackData: DurationTrackData) {
        viewModel.typeActionFlow.tryEmit(
            AudioBrowserTypeAction.FinishDownloadingTrack(updatedTrackData)
        )
    }
}
