/*
 * Callback for an updated track: marks the view model as proceeding with a track, then posts an
 * ApplyTrack event carrying the new track data.
 */
package com.fenriro.sdk.audiobrowser.ui

import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import com.fenriro.sdk.core.ui.Event

internal class TrackDownloadedHandler(
    private val viewModel: MusicLibraryViewModel
) : (DurationTrackData) -> Unit {
    override fun invoke(updatedTrackData: DurationTrackData) {
        viewModel.isProceedingTrack = true
        viewModel._musicLibraryAction.postValue(
            Event(MusicLibraryViewModel.MusicLibraryAction.ApplyTrack(updatedTrackData))
        )
    }
}
