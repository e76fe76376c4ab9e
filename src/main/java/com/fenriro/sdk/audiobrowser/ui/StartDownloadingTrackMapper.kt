/*
 * Keeps only the track entries from the list. It sets the downloading flag to true on each track
 * whose id matches the action's track and to false on all the others.
 */
package com.fenriro.sdk.audiobrowser.ui

import com.fenriro.sdk.audiobrowser.data.BrowserTrackData

internal class StartDownloadingTrackMapper(
    private val startDownloadingTrack: AudioBrowserStateAction.StartDownloadingTrack,
) : (List<BrowserTrackData>) -> List<BrowserTrackData> {

    override fun invoke(initialList: List<BrowserTrackData>): List<BrowserTrackData> {
        return initialList
            .filterIsInstance<BrowserTrackData.Track>()
            .map { track ->
                track.copy(
                    isDownloading = track.durationTrackData.id == startDownloadingTrack.track.id
                )
            }
    }
}
