package com.fenriro.sdk.core.ui

import com.fenriro.sdk.core.data.TrackData

/**
 * Receives the music track picked by a music provider; null means no track.
 */
interface OnMusicTrackHandler {
    fun handleMusicTrack(trackData: TrackData?)
}
