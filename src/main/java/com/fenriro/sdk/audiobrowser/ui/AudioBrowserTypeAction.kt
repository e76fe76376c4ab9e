/*
 * Two action sets for the audio browser. Type actions are requests from the UI and from loads.
 * State actions are the smaller set that changes the screen stack. Playback, permission and
 * connection type actions have no state counterpart here. RetryLastOperation on the state side
 * carries the type action to run again.
 */
package com.fenriro.sdk.audiobrowser.ui

import com.fenriro.sdk.audiobrowser.data.BrowserTrackData
import com.fenriro.sdk.audiobrowser.data.LoadingStatus
import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import com.fenriro.sdk.audiobrowser.domain.TrackCategory

/**
 * What the user or a load asks of the audio browser; the view model turns each into a state action.
 */
internal sealed class AudioBrowserTypeAction {
    object LoadInitialData : AudioBrowserTypeAction()
    object AskLibraryPermissions : AudioBrowserTypeAction()
    object OpenLibrary : AudioBrowserTypeAction()
    /**
     * replaceExisting defaults to false here, while the state counterpart requires it to be given.
     */
    data class OpenCategory(val data: BrowserTrackData.Category, val replaceExisting: Boolean = false) : AudioBrowserTypeAction()
    object ResetSelectedTrack : AudioBrowserTypeAction()
    object Back : AudioBrowserTypeAction()
    object LoadMoreTracks : AudioBrowserTypeAction()
    data class PerformSearch(val query: String) : AudioBrowserTypeAction()
    data class SetLoadingStatus(val status: LoadingStatus) : AudioBrowserTypeAction()
    data class TogglePlayback(val track: DurationTrackData) : AudioBrowserTypeAction()
    object PauseSelectedTrack : AudioBrowserTypeAction()
    object ResumeSelectedTrack : AudioBrowserTypeAction()
    /**
     * Carries the category title with the track; the state counterpart keeps only the track.
     */
    data class StartDownloadingTrack(val track: DurationTrackData, val categoryTitle: String) : AudioBrowserTypeAction()
    data class FinishDownloadingTrack(val track: DurationTrackData) : AudioBrowserTypeAction()
    object UpdateLibrary : AudioBrowserTypeAction()
    object RetryLastOperation : AudioBrowserTypeAction()
    object ResetActiveAudioTrack : AudioBrowserTypeAction()
    object LostInternetConnection : AudioBrowserTypeAction()
    object RestoreInternetConnection : AudioBrowserTypeAction()
}

/**
 * How the audio browser's screen stack changes.
 */
internal sealed class AudioBrowserStateAction {
    object OpenLibrary : AudioBrowserStateAction()
    data class OpenCategory(val data: BrowserTrackData.Category, val replaceExisting: Boolean) : AudioBrowserStateAction()
    /**
     * Unlike the bare type action, this carries the category and the loading status to apply.
     */
    data class LoadMoreTracks(val category: TrackCategory?, val status: LoadingStatus) : AudioBrowserStateAction()
    object Back : AudioBrowserStateAction()
    data class PerformSearch(val query: String) : AudioBrowserStateAction()
    data class SetLoadingStatus(val status: LoadingStatus) : AudioBrowserStateAction()
    /**
     * Takes a nullable track, so one action both sets and clears the selection.
     */
    data class SetSelectedTrack(val track: DurationTrackData?) : AudioBrowserStateAction()
    data class StartDownloadingTrack(val track: DurationTrackData) : AudioBrowserStateAction()
    data class FinishDownloadingTrack(val track: DurationTrackData) : AudioBrowserStateAction()
    /**
     * Holds the type action to replay, so a retry can re-run any kind of request.
     */
    data class RetryLastOperation(val action: AudioBrowserTypeAction) : AudioBrowserStateAction()
}
