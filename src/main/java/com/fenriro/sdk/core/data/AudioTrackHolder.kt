package com.fenriro.sdk.core.data

import androidx.lifecycle.LiveData

/**
 * Holds the music track chosen for the session and publishes its changes.
 */
interface AudioTrackHolder {
    val audioTrackData: LiveData<TrackData?>
    var audioTrack: TrackData?
}
