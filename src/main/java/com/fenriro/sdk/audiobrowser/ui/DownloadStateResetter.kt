/*
 * Keeps only track entries and copies each one with its downloading flag cleared, so category
 * entries are dropped from the returned list.
 */
package com.fenriro.sdk.audiobrowser.ui

import com.fenriro.sdk.audiobrowser.data.BrowserTrackData

internal object DownloadStateResetter : (List<BrowserTrackData>) -> List<BrowserTrackData> {

    override fun invoke(initialList: List<BrowserTrackData>): List<BrowserTrackData> {
        return initialList
            .filterIsInstance<BrowserTrackData.Track>()
            .map { it.copy(isDownloading = false) }
    }
}
