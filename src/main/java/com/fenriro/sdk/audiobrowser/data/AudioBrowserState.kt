package com.fenriro.sdk.audiobrowser.data

import com.fenriro.sdk.audiobrowser.domain.DurationTrackData

/**
 * One entry of the audio browser's screen stack.
 */
internal data class AudioBrowserState(
    val loadingStatus: LoadingStatus,
    val contentData: ContentData,
    val searchQuery: String,
    val selectedTrack: DurationTrackData?,
    val downloadedTrack: DurationTrackData?,
    val lastChosenItem: BrowserTrackData?
)
