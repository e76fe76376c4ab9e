/*
 * Loads one page of tracks of all types in descending order, marks the track matching the view
 * model's selected track, and maps the outcome to a LoadingStatus the same way categories are
 * mapped.
 */
package com.fenriro.sdk.audiobrowser.ui

import com.fenriro.sdk.audiobrowser.data.BrowserTrackData
import com.fenriro.sdk.audiobrowser.data.LoadingStatus
import com.fenriro.sdk.audiobrowser.data.Result
import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.audiobrowser.domain.TrackCategory
import com.fenriro.sdk.audiobrowser.domain.TrackLoader
import com.fenriro.sdk.core.data.SortOrder
import com.fenriro.sdk.core.data.TrackType

internal suspend fun loadTracksInternal(
    trackLoader: TrackLoader,
    category: TrackCategory?,
    filter: String,
    offset: Int,
    limit: Int,
    viewModel: MusicLibraryViewModel
): LoadingStatus {
    return when (val result = trackLoader.loadTracks(
        category = category,
        type = TrackType.ALL,
        sortOder = SortOrder.DESC,
        offset = offset,
        limit = limit,
        filter = filter
    )) {
        is Result.Data -> with(result.data
            .map {
                // The second flag is true only for the track whose id equals the id of
                // viewModel.selectedTrack, so at most the selected track is marked; the third flag
                // is always false here.
                BrowserTrackData.Track(
                    it,
                    it.id == viewModel.selectedTrack?.durationTrackData?.id,
                    false
                )
            }) {
                // An empty page gives EmptyLibrary when no filter is set and TracksNotFound when
                // one is.
                if (isNotEmpty())
                    LoadingStatus.Success(this)
                else
                    LoadingStatus.Error(
                        if (filter.isEmpty()) {
                            TrackLoadingException.EmptyLibrary()
                        } else {
                            TrackLoadingException.TracksNotFound()
                        }
                    )
            }

        is Result.Failure -> LoadingStatus.Error(
            result.exception
        )
    }
}
