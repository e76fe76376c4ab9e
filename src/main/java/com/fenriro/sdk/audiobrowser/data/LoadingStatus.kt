/*
 * Outcomes of a track load: a fresh list, an appended page, a load in progress marked as retry or
 * not, or a failure.
 */
package com.fenriro.sdk.audiobrowser.data

internal sealed class LoadingStatus {
    data class Success(
        val trackList: List<BrowserTrackData>,
    ) : LoadingStatus()

    data class SuccessLoadMore(
        val trackList: List<BrowserTrackData>,
    ) : LoadingStatus()

    data class InProgress(
        val isRetry: Boolean
    ) : LoadingStatus()

    data class Error(
        val error: TrackLoadingException,
    ) : LoadingStatus()
}
