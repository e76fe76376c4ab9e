/*
 * Routes track-loading errors into the view model: a ConnectionError only sets the no-connection
 * state and emits no action event, while every other exception posts a one-off MusicLibraryError
 * event wrapped in Event.
 */
package com.fenriro.sdk.audiobrowser.ui

import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.core.ui.Event

internal class TrackLoadErrorHandler(
    private val viewModel: MusicLibraryViewModel
) : (TrackLoadingException) -> Unit {
    override fun invoke(exception: TrackLoadingException) {
        when (exception) {
            is TrackLoadingException.ConnectionError -> {
                viewModel._musicLibraryNoConnectionState.value = true
            }

            else -> {
                viewModel._musicLibraryAction.postValue(Event(MusicLibraryViewModel.MusicLibraryAction.MusicLibraryError))
            }
        }
    }
}
