package com.fenriro.sdk.audiobrowser.ui

/**
 * Predicate that passes only actions whose isTrackAction flag is set.
 */
internal object TrackActionFilter : (MusicLibraryViewModel.MusicLibraryAction) -> Boolean {
    override fun invoke(action: MusicLibraryViewModel.MusicLibraryAction) = action.isTrackAction
}
