/*
 * Loads one page of tracks of every type, in descending sort order, through the given loader and
 * maps the outcome to a loading status. Loader failures pass their exception through unchanged.
 */
package com.fenriro.sdk.audiobrowser.ui

import com.fenriro.sdk.audiobrowser.data.BrowserTrackData
import com.fenriro.sdk.audiobrowser.data.LoadingStatus
import com.fenriro.sdk.audiobrowser.data.Result
import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import com.fenriro.sdk.audiobrowser.domain.TrackCategory
import com.fenriro.sdk.audiobrowser.domain.TrackLoader
import com.fenriro.sdk.core.data.SortOrder
import com.fenriro.sdk.core.data.TrackType

internal suspend fun loadTracksStatus(
    loader: TrackLoader,
    category: TrackCategory?,
    filter: String,
    offset: Int,
    limit: Int,
): LoadingStatus = when (val res = loader.loadTracks(
    category = category,
    type = TrackType.ALL,
    sortOder = SortOrder.DESC,
    filter = filter,
    offset = offset,
    limit = limit,
)) {
    is Result.Data -> {
        val result = res.data.map<DurationTrackData, BrowserTrackData> {
            // Every track entry starts with both of its boolean flags set to false.
            BrowserTrackData.Track(it, false, false)
        }
        // The offset is not checked here. For example, offset 20 with limit 20 that returns
        // nothing gives EmptyLibrary when the filter is empty and TracksNotFound otherwise, so a
        // page past the end is also reported as an error.
        if (result.isNotEmpty()) {
            LoadingStatus.Success(result)
        } else {
            LoadingStatus.Error(
                if (filter.isEmpty()) {
                    TrackLoadingException.EmptyLibrary()
                } else {
                    TrackLoadingException.TracksNotFound()
                }
            )
        }
    }

    is Result.Failure -> LoadingStatus.Error(res.exception)
}
