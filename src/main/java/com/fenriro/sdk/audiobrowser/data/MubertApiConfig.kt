/*
 * Credentials and generation parameters for track requests, defaulting to 30 seconds, bitrate 128,
 * high intensity, mp3 and five tracks.
 */
package com.fenriro.sdk.audiobrowser.data

data class MubertApiConfig(
    val mubertLicence: String = "",
    val mubertToken: String = "",
    val generatedTrackDurationSec: Int = 30,
    val generateTrackBitrate: Int = 128,
    val generatedTrackIntencity: String = "high",
    val generatedTrackFormat: String = "mp3",
    val generatedTracksAmount: Int = 5
)
